/*
 * Checks the SDK's web pages. The news, activity and privacy pages must load in the SDK's own
 * webview with the expected URL prefix and query parts. A link that leaves the SDK site must start
 * an external activity while the webview keeps its last page. The report flow must open the
 * browser with a hash built from client id, uid and timestamp.
 */
package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.Tellera.deadorlove.AppTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WebPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        game = game(new HashMap<>());
    }

    /**
     * Launches the next pending activity and finds its isg_webview, so it is called once for each
     * page opened.
     */
    private WebView web() throws Exception {
        return startNext().findViewById(id("isg_webview"));
    }

    private String page() throws Exception {
        // Robolectric's shadow records the last URL given to the webview, and page addresses are
        // compared by that value.
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void pagesOpenInTheSdkWebview() throws Exception {
        String sdk = "https://www.gameportal.example/api-SdkRedirect.html?locale=";
        game.showPageNews();
        String news = page();
        // The URL itself is the assertion message, so a failure prints the full address.
        assertTrue(news, news.startsWith(sdk) && news.contains("&client_id=deadorlove-client&type=news&"));
        game.showPageAct();
        String act = page();
        assertTrue(act, act.startsWith(sdk) && act.contains("&client_id=deadorlove-client&type=activity&"));
        game.showPrivacyPage();
        assertTrue(page().startsWith("https://oauth.gameportal.example/privacy_index_sdk.html?locale="));
    }

    @Test
    public void linksOffTheSdkSiteOpenInTheBrowser() throws Exception {
        game.showPageNews();
        WebView web = web();
        String sdkLink = "https://www.gameportal.example/news/1.html", outside = "https://fans.example/";
        // Calls the client's override hook directly, the way the webview would for a clicked link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sdkLink);
        assertEquals(sdkLink, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
        // The outside link must leave the last loaded URL unchanged and instead become the data of
        // the next started activity.
        assertEquals(sdkLink, shadowOf(web).getLastLoadedUrl());
        assertEquals(outside, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void reportOpensTheBrowserWithAHashedUrl() throws Exception {
        game.startReport("1001");
        startNext();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri url = view.getData();
        String ts = url.getQueryParameter("ts");
        // Hashes client id, then uid, then the ts read back from the URL, so the expected value
        // does not depend on the clock; for uid 1001 the input is the client id, then 1001, then
        // the ts digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("deadorlove-client1001" + ts).getBytes("UTF-8"));
        assertEquals("deadorlove-client", url.getQueryParameter("client_id"));
        assertEquals("1001", url.getQueryParameter("uid"));
        // Formatting a positive BigInteger with %032x gives 32 lowercase hex digits and keeps the
        // leading zeros that toString(16) would drop.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), url.getQueryParameter("hash"));
        // The report also stores the uid under isGame_uid in the default shared preferences.
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(app).getString("isGame_uid", null));
    }
}
