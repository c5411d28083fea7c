/*
 * Tests the login and binding screens end to end against OauthServer, from a game call through the
 * activities it starts to the listener callbacks. Each activity is started only after the app has
 * asked for it. Dialogs are found by the ids of their views, and Facebook and Google sign-ins are
 * answered through each activity's start-for-result queue. Most tests finish by redeeming the
 * callback's code at OauthServer to check which account, or which bound token, the flow produced.
 */
package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.Tellera.deadorlove.AppTestRunner;
import com.Tellera.deadorlove.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.OauthServer;
import standin.Servers;

@RunWith(AppTestRunner.class)
public class LoginTest {
    /**
     * Same scope string BindingMethodGoogle requests its token with; googleAccount stores the
     * token under it.
     */
    private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
    private final Map<String, Object> got = new HashMap<>();
    private Activity host;
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        game = game(got);
        host = ISGame.mUnityActivity;
    }

    /**
     * startLogin always goes through ISGameLaunchActivity and then BindingMethodBackground, in
     * that order.
     */
    private void launch(String key) throws Exception {
        game.startLogin(key);
        next("ISGameLaunchActivity");
        next("BindingMethodBackground");
    }

    private Dialog agreed() throws Exception {
        launch("");
        Dialog login = dialogWith("box_privacy");
        click(login, "box_privacy");
        return login;
    }

    private void bind(String uid) throws Exception {
        game.startBinding(uid);
        next("ISGameLaunchActivity");
        next("BindingMethodCheck");
    }

    private Activity next(String name) throws Exception {
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // peek leaves the intent queued for startNext; the leading dot stops a class whose
            // name merely ends in the same letters from matching.
            return i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("." + name);
        });
        return startNext();
    }

    private Intent started() {
        // Takes the next started intent without starting its activity, for checking pages opened
        // in a web view.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String callback(String name) throws Exception {
        waitFor(() -> got.containsKey(name));
        // String.valueOf also turns a null argument into "null" rather than failing.
        return String.valueOf(got.remove(name));
    }

    private AlertDialog shown() throws Exception {
        // ProgressDialog extends AlertDialog, so a showing wait spinner would otherwise be taken
        // for the alert.
        waitFor(() -> alert() != null && alert().isShowing() && !(alert() instanceof ProgressDialog));
        return alert();
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent request(Activity a, String action) throws Exception {
        Intent[] req = new Intent[1];
        waitFor(() -> {
            // Requests with other actions are taken off the queue and passed over while waiting.
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            req[0] = r == null ? null : r.intent;
            return req[0] != null && action.equals(req[0].getAction());
        });
        return req[0];
    }

    private boolean requested(Activity a, String action) {
        // Does not wait, and drains the whole queue: true if any queued request had the action.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (action.equals(r.intent.getAction())) return true;
        return false;
    }

    private void facebook(Activity a, String token) throws Exception {
        Intent req = request(a, "com.facebook.LOGIN");
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    private void googleAccount(String token) {
        AccountManager am = AccountManager.get(host);
        Account acc = new Account("player@gmail.example", "com.google");
        // The account is added only once, so a later call just replaces the token, as
        // apiGoogleLoginAndBinding relies on.
        if (am.getAccounts().length == 0) shadowOf(am).addAccount(acc);
        am.setAuthToken(acc, SCOPES, token);
    }

    private void googleSignIn(Activity a, String token) throws Exception {
        Intent req = request(a, "com.google.android.gms.SIGN_IN");
        // The account must exist before the sign-in result arrives, because that result reconnects
        // and fetches the token at once.
        googleAccount(token);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
    }

    private void success(String username, boolean bound) throws Exception {
        Dialog d = dialogWith("tv_success_username");
        assertEquals(username, text(d, "tv_success_username"));
        click(d, "back_button");
        assertEquals(String.valueOf(bound), callback("bindingCallback"));
    }

    // login screens
    @Test
    public void guestLoginAfterPrivacyBox() throws Exception {
        launch("");
        Dialog login = dialogWith("box_privacy");
        assertEquals("Android", OauthServer.deviceInfos.get(0).get("platform"));
        click(login, "btn_login_fast");
        // Fast login before the privacy box is ticked only shows the privacy message.
        assertEquals(host.getString(R.string.privacy_msg), message(shown()));
        ok(alert());
        click(login, "btn_privacy");
        assertEquals("privacy_index_sdk.html", started().getStringExtra("page"));
        click(login, "box_privacy");
        click(login, "btn_login_fast");
        // After the box is ticked, fast login still shows an alert that must be confirmed before
        // BindingMethodISGame starts.
        ok(shown());
        next("BindingMethodISGame");
        String code = callback("getCodeCallback");
        assertEquals(code, game.getCode());
        assertNotNull(OauthServer.redeem(code));
    }

    @Test
    public void reloginWithKey() throws Exception {
        OauthServer.Account a = OauthServer.newGuest();
        // A known key skips the login dialog and goes straight to BindingMethodISGame.
        launch(a.key);
        next("BindingMethodISGame");
        assertSame(a, OauthServer.redeem(callback("getCodeCallback")));
    }

    @Test
    public void facebookLogin() throws Exception {
        click(agreed(), "btn_login_fb");
        facebook(next("BindingMethodFb"), "fbtok");
        // Worked value: the Facebook app id joined to the token by a colon gives
        // "fb-app-id:fbtok".
        assertEquals("fb-app-id:fbtok", OauthServer.redeem(callback("getCodeCallback")).boundToken);
    }

    @Test
    public void googleLoginSignsInFirst() throws Exception {
        click(agreed(), "btn_login_google");
        googleSignIn(next("BindingMethodGoogle"), "gtok");
        assertEquals("google-client-id:gtok", OauthServer.redeem(callback("getCodeCallback")).boundToken);
    }

    @Test
    public void maintenanceShowsNotices() throws Exception {
        OauthServer.maintenance = true;
        launch("");
        Dialog d = dialogWith("tv_maintain_context");
        // Maintenance text, meaning the system is under maintenance and the player should try
        // again later.
        assertEquals("系統維護中，請稍後再試。", text(d, "tv_maintain_context"));
        click(d, "btn_game_notices");
        Intent news = started();
        assertEquals("news", news.getStringExtra("page"));
        assertTrue(news.getComponent().getClassName().endsWith("ISGWebviewActivity"));
    }

    @Test
    public void otherDeviceConfirmedByCode() throws Exception {
        OauthServer.Account a = OauthServer.newGuest();
        // The second comma-separated field is the device model, which the Tip alert must name.
        a.otherDevice = "Android,Pixel,sdk_phone";
        launch(a.key);
        next("BindingMethodISGame");
        AlertDialog tip = shown();
        assertEquals("Tip", String.valueOf(shadowOf(tip).getTitle()));
        assertTrue(message(tip), message(tip).contains("Pixel"));
        ok(tip);
        assertSame(a, OauthServer.redeem(callback("getCodeCallback")));
    }

    @Test
    public void failedLoginBackToDialog() throws Exception {
        launch("unknown-key");
        next("BindingMethodISGame");
        AlertDialog err = shown();
        assertEquals(host.getString(R.string.isg_login_failed), String.valueOf(shadowOf(err).getTitle()));
        // The server's message, meaning the login information has expired and the player must log
        // in again.
        assertEquals("登入資訊已失效，請重新登入。", message(err));
        ok(err);
        assertTrue(dialogWith("box_privacy").isShowing());
        // A failed login must reach no listener callback.
        assertTrue(got.isEmpty());
    }

    @Test
    public void unreachableServerRetries() throws Exception {
        Servers.stop();
        launch("");
        AlertDialog retry = shown();
        assertEquals(host.getString(R.string.isg_connect_failed), message(retry));
        // The server comes back before OK is pressed, so the retry succeeds and the login dialog
        // appears.
        Servers.start();
        ok(retry);
        assertTrue(dialogWith("box_privacy").isShowing());
    }

    // binding screens
    @Test
    public void bindGuestWithFacebookThenAlreadyBound() throws Exception {
        OauthServer.Account a = OauthServer.newGuest();
        bind(a.uid);
        click(dialogWith("facebook_login_icon_button"), "facebook_login_icon_button");
        facebook(next("BindingMethodFb"), "fbtok");
        success(a.username, true);
        assertNotNull(OauthServer.account(a.uid).boundToken);
        bind(a.uid);
        // Binding an already bound guest shows success at once and reports false.
        success(a.username, false);
    }

    @Test
    public void googleBindingOfBoundTokenFails() throws Exception {
        // The account exists from the start, so BindingMethodGoogle gets its token without a
        // sign-in request being answered.
        googleAccount("gtok");
        for (int i = 0; i < 2; i++) {
            OauthServer.Account a = OauthServer.newGuest();
            bind(a.uid);
            click(dialogWith("google_login_icon_button"), "google_login_icon_button");
            next("BindingMethodGoogle");
            // The second guest tries to bind the same token, which the server refuses.
            if (i == 0) success(a.username, true);
        }
        AlertDialog err = shown();
        assertEquals(host.getString(R.string.bind_failure), String.valueOf(shadowOf(err).getTitle()));
        ok(err);
        // The error alert's OK returns to the guest-binding dialog.
        assertTrue(dialogWith("google_login_icon_button").isShowing());
    }

    // API mode
    @Test
    public void apiFastLoginAndRelogin() throws Exception {
        game.API_FastLogin();
        next("APILoginFlowFast");
        OauthServer.Account a = OauthServer.redeem(callback("getCodeCallback"));
        assertNotNull(a);
        game.API_Relogin(a.key);
        next("APILoginFlowFast");
        assertSame(a, OauthServer.redeem(callback("getCodeCallback")));
    }

    @Test
    public void apiLoginInMaintenanceStopsAtTheNotice() throws Exception {
        OauthServer.maintenance = true;
        game.API_FBLogin();
        Activity fb = next("APILoginFlowFB");
        dialogWith("tv_maintain_context");
        assertFalse(requested(fb, "com.facebook.LOGIN"));
        game.API_GoogleLogin();
        // Built by hand rather than through next(), so the test keeps the controller and can move
        // the activity through pause and stop afterwards.
        ActivityController<APILoginFlowGoogle> google = Robolectric.buildActivity(APILoginFlowGoogle.class, started()).setup();
        waitFor(google.get()::isFinishing);
        assertFalse(requested(google.get(), "com.google.android.gms.SIGN_IN"));
        google.pause().stop();
    }

    @Test
    public void apiFacebookLoginAndBinding() throws Exception {
        game.API_FBLogin();
        facebook(next("APILoginFlowFB"), "fbtok");
        assertEquals("fb-app-id:fbtok", OauthServer.redeem(callback("getCodeCallback")).boundToken);
        OauthServer.Account a = OauthServer.newGuest();
        game.API_FBBinding(a.uid);
        facebook(next("APILoginFlowFB"), "fbtok2");
        success(a.username, true);
        assertEquals("fb-app-id:fbtok2", a.boundToken);
    }

    @Test
    public void apiGoogleLoginAndBinding() throws Exception {
        game.API_GoogleLogin();
        googleSignIn(next("APILoginFlowGoogle"), "gtok");
        assertEquals("google-client-id:gtok", OauthServer.redeem(callback("getCodeCallback")).boundToken);
        // Replaces the token of the account added during login, so the binding sends gtok2.
        googleAccount("gtok2");
        OauthServer.Account a = OauthServer.newGuest();
        game.API_GoogleBinding(a.uid);
        next("APILoginFlowGoogle");
        success(a.username, true);
        assertEquals("google-client-id:gtok2", a.boundToken);
    }
}
