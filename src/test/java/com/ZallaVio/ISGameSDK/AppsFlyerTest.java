/*
 * Checks the game's AppsFlyer setup and calls by reading the values they leave on AppsFlyerLib:
 * start-up settings, conversion data, tracked events, user emails and the customer id.
 * SaveGameInfo must also store its fields in the default SharedPreferences.
 */
package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Tellera.deadorlove.AppTestRunner;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.Map;

import org.json.JSONObject;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppsFlyerTest {
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        // The callback map is never read here; the ISGame instance is what the AF_ calls need.
        game = game(new HashMap<>());
    }

    @Test
    public void applicationStartUpSetsUpAppsFlyer() {
        assertEquals("TWD", AppsFlyerLib.currencyCode);
        assertEquals("af-dev-key", AppsFlyerLib.appsFlyerKey);
        assertFalse(AppsFlyerLib.deviceTrackingDisabled);
        // At least one launch report has been sent by the time setUp returns.
        assertTrue(AppsFlyerLib.trackingSent > 0);
        assertTrue(AppsFlyerLib.conversionListener instanceof AFConversionListener);
    }

    @Test
    public void conversionDataEventsEmailsAndGameInfo() throws Exception {
        assertEquals("{}", game.AF_getConversionData());
        AppsFlyerLib.conversionListener.onInstallConversionDataLoaded(Map.of("media_source", "ads"));
        assertEquals("ads", new JSONObject(game.AF_getConversionData()).getString("media_source"));

        // reset() does not clear AppsFlyerLib.events, so the count is taken relative to what is
        // already there.
        int n = AppsFlyerLib.events.size();
        game.AF_trackEvent("af_purchase", "{\"af_revenue\":\"100\"}");
        // Malformed JSON must be dropped without tracking anything, which the n + 1 check below
        // proves.
        game.AF_trackEvent("af_purchase", "{af_revenue:");
        assertEquals(n + 1, AppsFlyerLib.events.size());
        assertArrayEquals(new Object[] {"af_purchase", Map.of("af_revenue", "100")}, AppsFlyerLib.events.get(n));

        game.AF_setUserEmails("a@b.c");
        assertArrayEquals(new String[] {"a@b.c"}, AppsFlyerLib.userEmails);
        assertEquals(AppsFlyerProperties.EmailsCryptType.MD5, AppsFlyerLib.emailsCryptType);

        game.SaveGameInfo("{\"iSGameID\":\"1\",\"accountID\":\"2\",\"nickname\":\"n\",\"serverID\":\"s\"}");
        // Worked value: iSGameID "1", an underscore and accountID "2" give "1_2".
        assertEquals("1_2", AppsFlyerLib.customerUserId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1 2 n s", prefs.getString("iSGameID", "") + " " + prefs.getString("accountID", "") + " "
                + prefs.getString("nickname", "") + " " + prefs.getString("serverID", ""));
    }
}
