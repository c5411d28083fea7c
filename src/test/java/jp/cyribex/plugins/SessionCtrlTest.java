package jp.cyribex.plugins;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;

import com.Tellera.deadorlove.AppTestRunner;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.GameServer;
import standin.OauthServer;

@RunWith(AppTestRunner.class)
public class SessionCtrlTest {
    private emiq_mujin app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = start(emiq_mujin.class, null);
    }

    private CallbackContext exec(String action, String args) {
        return app.appView.pluginManager.exec("SessionCtrl", action, "cb", args);
    }

    @Test
    public void startLogsInAsGuestAndMakesASession() throws Exception {
        CallbackContext cb = exec("start", "[]");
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
    }
}
