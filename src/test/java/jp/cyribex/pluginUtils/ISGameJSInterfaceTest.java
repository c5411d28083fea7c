package jp.cyribex.pluginUtils;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.Tellera.deadorlove.AppTestRunner;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.apache.cordova.CallbackContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

@RunWith(AppTestRunner.class)
public class ISGameJSInterfaceTest {
    private emiq_mujin app;
    private ISGameJSInterface page;

    @Before
    public void setUp() throws Exception {
        reset();
        app = start(emiq_mujin.class, null);
        // The bridge is taken from the interfaces registered on the webview, so the test calls the
        // same instance that page scripts would.
        page = (ISGameJSInterface) shadowOf(app.appView).getJavascriptInterface("ISGameJSInterface");
    }

    private Intent webview(Runnable call) {
        // The call must start its activity before returning, because the next started activity is
        // read at once without waiting.
        call.run();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ZallaVio.ISGameSDK.ISGWebviewActivity", i.getComponent().getClassName());
        return i;
    }

    @Test
    public void bindingAGuestToFacebookUpdatesTheUserType() throws Exception {
        CallbackContext cb = app.appView.pluginManager.exec("SessionCtrl", "start", "cb", "[]");
        startNext();
        startNext();
        Dialog login = dialogWith("box_privacy");
        click(login, "box_privacy");
        click(login, "btn_login_fast");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !login.isShowing());
        startNext();
        waitFor(cb::isFinished);
        // binding() runs only after the start callback has finished, so a logged-in guest exists
        // to bind.
        page.binding();
        startNext(); // ISGameLaunchActivity
        startNext(); // BindingMethodCheck
        click(dialogWith("facebook_login_icon_button"), "facebook_login_icon_button");
        Activity fb = startNext();
        // The Facebook activity started a login for result; returning RESULT_OK with an
        // access_token extra stands in for a completed login.
        Intent fbLogin = shadowOf(fb).getNextStartedActivityForResult().intent;
        shadowOf(fb).receiveResult(fbLogin, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        click(dialogWith("tv_success_username"), "back_button");
        String uid = PrefManager.getInstance(app).getUid_binding();
        waitFor(() -> GameServer.boundUids.contains(uid));
    }

    @Test
    public void pagesOpenTheSdkWebview() {
        assertEquals("news", webview(page::newsPage).getStringExtra("page"));
        assertEquals("activity", webview(page::actPage).getStringExtra("page"));
        PrefManager prefs = PrefManager.getInstance(app);
        prefs.setUid_binding("1234");
        // The uid is saved before reportPage runs, and it must come back as the report intent's
        // uid extra next to type report.
        prefs.savePrefs(app);
        Intent report = webview(page::reportPage);
        assertEquals("report", report.getStringExtra("type"));
        assertEquals("1234", report.getStringExtra("uid"));
    }
}
