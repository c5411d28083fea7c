package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.Tellera.deadorlove.AppTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.OauthServer;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Receives listener results keyed by callback name; the login test waits for the
     * getCodeCallback key to appear here.
     */
    private final Map<String, Object> got = new HashMap<>();
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        // DEBUG is static, so it is cleared before each test as well as after; this keeps the
        // no-logs assertion true whatever ran earlier.
        Constants.DEBUG = false;
        game = game(got);
    }

    @After
    public void tearDown() {
        Constants.LOCALE = "";
        Constants.DEBUG = false;
    }

    /**
     * Reads the orientation of the LinearLayout that directly holds the named view; if that parent
     * is not a LinearLayout, the cast throws.
     */
    private static int orientation(Dialog d, String idName) {
        return ((LinearLayout) d.findViewById(id(idName)).getParent()).getOrientation();
    }

    private static boolean fullscreen(Dialog d) {
        // Masks the window flags down to the FLAG_FULLSCREEN bit, so other flags do not affect the
        // result.
        return (d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void screensFollowOrientationAndFullscreenAndGetCodeGivesTheLoginCode() throws Exception {
        game.debug_page("dialog_maintain");
        Dialog maintain = ShadowDialog.getLatestDialog();
        // With no setter called yet, the maintenance dialog is vertical and not fullscreen; this
        // is the baseline the final assertions compare against.
        assertEquals(LinearLayout.VERTICAL, orientation(maintain, "tv_maintain_context"));
        assertFalse(fullscreen(maintain));
        game.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        game.setFullscreen(true);
        game.startLogin("");
        startNext();
        startNext();
        Dialog login = dialogWith("box_privacy");
        assertEquals(LinearLayout.HORIZONTAL, orientation(login, "box_privacy"));
        assertTrue(fullscreen(login));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        click(login, "box_privacy");
        click(login, "btn_login_fast");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !login.isShowing());
        startNext();
        waitFor(() -> got.containsKey("getCodeCallback"));
        assertEquals(got.get("getCodeCallback"), game.getCode());
        assertNotNull(OauthServer.redeem(game.getCode()));
        game.debug_page("dialog_maintain");
        maintain = ShadowDialog.getLatestDialog();
        // The same maintenance page now follows the landscape and fullscreen settings made before
        // login.
        assertEquals(LinearLayout.HORIZONTAL, orientation(maintain, "tv_maintain_context"));
        assertTrue(fullscreen(maintain));
    }

    @Test
    public void localeDebugAndDebugPages() throws Exception {
        game.setLocale("zh_TW");
        // zh_TW changes both the default Locale and Constants.LOCALE; the fr_FR call that follows
        // must leave both at zh_TW.
        assertEquals(new Locale("zh", "TW"), Locale.getDefault());
        assertEquals("zh_TW", Constants.LOCALE);
        game.setLocale("fr_FR");
        assertEquals(new Locale("zh", "TW"), Locale.getDefault());
        assertEquals("zh_TW", Constants.LOCALE);
        // Nothing is logged under iSGame until debug() runs; after that, even a setLocale call
        // logs.
        assertTrue(ShadowLog.getLogsForTag("iSGame").isEmpty());
        game.debug();
        game.setLocale("en");
        assertFalse(ShadowLog.getLogsForTag("iSGame").isEmpty());

        game.debug_page("success_page");
        assertEquals("tester@mail.example", text(dialogWith("tv_success_username"), "tv_success_username"));
        game.debug_page("dialog_device");
        // The device page is an alert titled Tip, and its message must mention the sample user.
        assertEquals("Tip", String.valueOf(shadowOf(alert()).getTitle()));
        assertTrue(message(alert()).contains("sample user"));
    }
}
