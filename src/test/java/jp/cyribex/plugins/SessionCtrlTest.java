package jp.cyribex.plugins;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Tellera.deadorlove.AppTestRunner;
import com.ZallaVio.ISGameSDK.ISGame;
import com.facebook.AccessToken;

import jp.cyribex.mujin.sb.emiq_mujin;
import jp.cyribex.pluginUtils.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.OauthServer;
import standin.Servers;

@RunWith(AppTestRunner.class)
public class SessionCtrlTest {
    /**
     * The setSession URL as a quoted JSON string, ready to place inside argument arrays; get_prefs
     * returns it with its slashes escaped.
     */
    private static final String SET_SESSION = "\"http://game-server.example/html/apps/cgi/setSession.php\"";
    private emiq_mujin app;
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        reset();
        app = start(emiq_mujin.class, null);
        prefs = PrefManager.getInstance(app);
    }

    /**
     * Every call uses the callback id cb, and the returned CallbackContext lets the test wait on
     * that one call and read its result.
     */
    private CallbackContext exec(String action, String args) {
        return app.appView.pluginManager.exec("SessionCtrl", action, "cb", args);
    }

    /**
     * Folds success and message into one string so a single assertEquals checks both; for example,
     * a failed call with message X gives "error X".
     */
    private String done(CallbackContext cb) throws Exception {
        waitFor(cb::isFinished);
        return (cb.isSuccess() ? "" : "error ") + cb.getMessage();
    }

    private GameServer.Session session() {
        GameServer.Session s = GameServer.newSession();
        prefs.setStatus(1);
        prefs.setGuid(s.guid);
        prefs.setUid(s.uid);
        prefs.savePrefs(app);
        return s;
    }

    @Test
    public void startLogsInAsGuestAndMakesASession() throws Exception {
        CallbackContext cb = exec("start", "[]");
        exec("get_prefs", "[]"); // while the login is pending
        startNext(); // ISGameLaunchActivity
        startNext(); // BindingMethodBackground
        Dialog login = dialogWith("box_privacy");
        click(login, "box_privacy");
        click(login, "btn_login_fast");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !login.isShowing());
        startNext(); // BindingMethodISGame
        waitFor(cb::isFinished);
        JSONArray session = (JSONArray) cb.getMessage();
        assertTrue(cb.isSuccess());
        GameServer.Session s = GameServer.session(session.getString(1));
        assertEquals(s.uid, session.getString(2));
        assertEquals(1, session.getInt(0));
        assertEquals(1, session.getInt(4));
        assertEquals(OauthServer.account(prefs.getUid_binding()).key, prefs.getReloginKey());
    }

    private void network(NetworkInfo.State state) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Sets network types 0 and 1, which ConnectivityManager defines as mobile and wifi, to the
        // same state.
        for (int type = 0; type < 2; type++)
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE, type, 0, true, state));
    }

    @Test
    public void startOfflineFailsAndWithASessionAnswersAtOnce() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        assertEquals("error " + SessionCtrl.ERROR_MESSAGE_CONNECTION, done(exec("start", "[]")));
        GameServer.Session s = session();
        // Even with a stored session, start fails while offline; once connected it answers with
        // the stored guid and uid, and 0 in the last two places.
        assertEquals("error " + SessionCtrl.ERROR_MESSAGE_CONNECTION, done(exec("start", "[]")));
        network(NetworkInfo.State.CONNECTED);
        assertEquals("[1,\"" + s.guid + "\",\"" + s.uid + "\",0,0]", done(exec("start", "[]")));
    }

    @Test
    public void refusedOrUncheckedCodeFailsTheStart() throws Exception {
        CallbackContext cb = exec("start", "[]");
        // Handing the listener a code directly skips the login screens; this code is refused, and
        // the failed start must leave no binding uid and status 0.
        ISGame.mListener.getCodeCallback("redeemed-code");
        assertEquals("error valid: false", done(cb));
        assertNull(prefs.getUid_binding());
        assertEquals(0, prefs.getStatus());
        cb = exec("start", "[]");
        Servers.stop();
        ISGame.mListener.getCodeCallback("code");
        assertEquals("error " + SessionCtrl.ERROR_MESSAGE_CONNECTION, done(cb));
    }

    @Test
    public void prefsActions() throws Exception {
        GameServer.Session s = session();
        String ids = "1,\"" + s.guid + "\",\"" + s.uid + "\",";
        // get_prefs answers the ids, then 0, "dummy", null and the setSession URL, with slashes
        // escaped as JSON writes them.
        assertEquals("[" + ids + "0,\"dummy\",null," + SET_SESSION.replace("/", "\\/") + "]", done(exec("get_prefs", "[]")));
        assertEquals("[" + ids + "1]", done(exec("push_ok", "[]")));
        // push_ok must also write push_able 1 to the shared session preferences file, not only
        // answer 1.
        assertEquals(1, app.getSharedPreferences("jp_cyribex_gawa1_ses", 0).getInt("push_able", 0));
        assertEquals("[" + ids + "0]", done(exec("push_ng", "[]")));
        prefs.setReg_id("r");
        assertEquals("[" + ids + "0,0,\"r\"]", done(exec("getAllPrefs", "[]")));
        assertEquals("[0,\"clear!\"]", done(exec("clear", "[]")));
        // clear must remove guid from the shared preferences file, not just from the in-memory
        // prefs.
        assertNull(app.getSharedPreferences("jp_cyribex_gawa1_ses", 0).getString("guid", null));
        assertEquals("[\"1.0\",1]", done(exec("get_version", "[]")));
        assertEquals("[\"file:\\/\\/\\/android_asset\\/www\\/\"]", done(exec("getBaseUrl", "[]")));
        String agent = PrefManager.APP_USER_AGENT, web = app.appView.getSettings().getUserAgentString();
        exec("setUserAgentSuffix", "[\" a\"]");
        exec("setUserAgentSuffix", "[\" b\"]");
        // After the suffixes " a" and " b", both the static agent and the webview's agent must end
        // in " a" alone.
        assertEquals(agent + " a", PrefManager.APP_USER_AGENT);
        assertEquals(web + " a", app.appView.getSettings().getUserAgentString());
        exec("toast", "[\"1\"]");
        // The toast action with argument "1" must show the connection error text.
        assertEquals(SessionCtrl.ERROR_MESSAGE_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerGcmSendsTheRegistrationOfASession() throws Exception {
        prefs.setReg_status(1);
        prefs.setReg_id("r");
        // With reg_status 1 but no session and push_able unset, registerGcm is already finished
        // when exec returns.
        assertTrue(exec("registerGcm", "[]").isFinished());
        prefs.setPush_able(1);
        GameServer.Session s = session();
        done(exec("registerGcm", "[]"));
        assertEquals("r", s.regId);
        assertEquals(1, s.pushAble);
        assertEquals(2, prefs.getReg_status());
    }

    @Test
    public void transferMovesASessionHere() throws Exception {
        GameServer.Transfer t = new GameServer.Transfer();
        t.pwd = "p&w 1";
        t.surname = "S";
        t.name = "N";
        t.nickname = "K";
        t.scenarioTitle = "T";
        t.scenarioNo = 3;
        t.session = GameServer.newSession();
        GameServer.transfers.put("id", t);
        // getTransferData answers 10 followed by the stored surname, name, nickname, title and
        // scenario number.
        assertEquals("[10,\"S\",\"N\",\"K\",\"T\",3]", done(exec("getTransferData", "[" + SET_SESSION + ",\"id\",\"p&w 1\"]")));
        // A wrong password gets [2,null], while the exact stored one, including its & and space,
        // gets 1 and the moved session's guid.
        assertEquals("[2,null]", done(exec("transfer", "[" + SET_SESSION + ",\"id\",\"no\"]")));
        assertEquals("[1,\"" + t.session.guid + "\"]", done(exec("transfer", "[" + SET_SESSION + ",\"id\",\"p&w 1\"]")));
        // After a successful transfer, prefs hold the moved session's uid and reg_status is 1.
        assertEquals(t.session.uid, prefs.getUid());
        assertEquals(1, prefs.getReg_status());
        Servers.stop();
        // Offline, transfer fails with an empty message and shows the connection error as a toast.
        assertEquals("error ", done(exec("transfer", "[" + SET_SESSION + ",\"id\",\"pw\"]")));
        assertEquals(SessionCtrl.ERROR_MESSAGE_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsPagerAndCloseGameAlerts() throws Exception {
        exec("donewspager", "[]");
        // donewspager must show the maintenance alert, its title compared as the exact literal
        // text.
        assertEquals("遊戲伺服器維護中", shadowOf(alert()).getTitle());
        settle(); // the start's version check and pushes end before the game closes
        exec("closegame", "[]");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the closegame alert must finish the activity.
        waitFor(app::isFinishing);
    }

    @Test
    public void clearUserLogsOutAndClearsPrefs() throws Exception {
        session();
        // A current Facebook token and a Google account are set, so clearuser has both to sign out
        // of.
        AccessToken.setCurrentAccessToken(new AccessToken("t", null));
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@gmail.com", "com.google"));
        exec("clearuser", "[]");
        startNext(); // ShareActivityFB
        assertNull(AccessToken.getCurrentAccessToken());
        // The default of 1 makes a missing key fail too, so status must be written to the file as
        // 0.
        assertEquals(0, app.getSharedPreferences("jp_cyribex_gawa1_ses", 0).getInt("status", 1));
        // After clearing, push_ok answers status 0 and null guid and uid, followed by 1.
        assertEquals("[0,null,null,1]", done(exec("push_ok", "[]")));
        List<String> logs = new ArrayList<>(); // FB_logout signs Google out, then clearuser tries again
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ISGame")) logs.add(item.msg);
        assertEquals(List.of("G+ 成功登出", "G+ 未登入"), logs);
    }
}
