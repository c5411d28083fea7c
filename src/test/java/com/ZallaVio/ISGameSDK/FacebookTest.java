/*
 * Tests the game's Facebook and Google+ calls through the ISGame listener. Each test resets shared
 * state and records every listener callback in got. Graph API answers are planted in
 * GraphRequest.GRAPH by path. Flows that run through ShareActivityFB are started with startNext.
 * Their dialogs are read from the activity's start-for-result queue and answered with
 * receiveResult, and the test checks the callback, the GRAPH feed or the LogServer entries.
 */
package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.Tellera.deadorlove.AppTestRunner;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import standin.LogServer;

@RunWith(AppTestRunner.class)
public class FacebookTest {
    private final Map<String, Object> got = new HashMap<>();
    private Activity host;
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        game = game(got);
        // The activity that game() built ISGame on; calls that open a dialog directly, such as
        // FB_inviteViaUI, start from it.
        host = ISGame.mUnityActivity;
    }

    private void login() {
        // A current token "tok" is all these calls check for a logged-in player.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", null));
    }

    private void graph(String path, String json) throws Exception {
        GraphRequest.GRAPH.put(path, new JSONObject(json));
    }

    private Object await(String callback) throws Exception {
        waitFor(() -> got.containsKey(callback));
        // Removing the entry means a second await on the same name waits for a new call rather
        // than the old result.
        return got.remove(callback);
    }

    /** The activity that ShareActivityFB's fragment starts for result. */
    private Intent requested(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void getUserInfo() throws Exception {
        game.FB_getUserInfo();
        // Without a current token the callback gets this plain text instead of JSON.
        assertEquals("No Login FB!!", await("FB_getUserInfoCallback"));
        login();
        graph("/me", "{'id':'fb1','name':'Ann'}");
        game.FB_getUserInfo();
        assertEquals("Ann", new JSONObject((String) await("FB_getUserInfoCallback")).getString("name"));
    }

    @Test
    public void getAuthFndList() throws Exception {
        login();
        graph("/me", "{'id':'fb1'}");
        graph("/me/friends", "{'data':[{'id':'f2','name':'Bo'}],'summary':{'total_count':1}}");
        game.FB_getAuthFndList("u1");
        // The friend-list call runs inside ShareActivityFB, so that activity must be started
        // before the callback can arrive.
        Activity share = startNext();
        JSONObject cb = new JSONObject((String) await("getAuthFriendListCallback"));
        assertEquals("u1", cb.getString("isguid"));
        assertEquals("fb1", cb.getString("fb_id"));
        assertEquals("Bo", cb.getJSONArray("data").getJSONObject(0).getString("name"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void getInvitableFndListLeavesOutExcludedFriends() throws Exception {
        login();
        graph("/me/invitable_friends", "{'data':[{'id':'t2'},{'id':'t1','name':'Cy','picture':{'data':{'url':'http://p/1'}}},{'id':'t5'}]}");
        // Worked example: of t2, t1 and t5, the ids in "t2,t5" are left out, so only t1 remains,
        // and its nested picture.data.url is flattened into picture_url.
        game.FB_getInvitableFndList("t2,t5");
        startNext();
        assertEquals(new JSONArray("[{'id':'t1','name':'Cy','picture_url':'http://p/1'}]").toString(),
                await("FB_fetchInvitableFriendCallback"));
    }

    @Test
    public void inviteViaFriendListSendsRequestAndLogsIt() throws Exception {
        login();
        graph("/me/invitable_friends", "{'data':[{'id':'t1'},{'id':'t2'}]}");
        // With the last argument true, the request goes to every invitable friend, so "to" holds
        // t1,t2.
        game.FB_inviteViaFriendList("u1", "join", true);
        Activity share = startNext();
        Intent dialog = requested(share);
        assertEquals(GameRequestDialog.ACTION, dialog.getAction());
        assertEquals("t1,t2", dialog.getStringExtra("to"));
        assertEquals("join", dialog.getStringExtra("message"));
        // The dialog's result lists the recipients, which reach getRequestSubjectCallback and the
        // LogServer entry as "[t1, t2]".
        shadowOf(share).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("request", "r1")
                .putStringArrayListExtra("to", new ArrayList<>(List.of("t1", "t2"))));
        assertEquals("[t1, t2]", await("getRequestSubjectCallback"));
        waitFor(() -> !LogServer.entries().isEmpty());
        Map<String, String> log = LogServer.entries().get(0);
        assertEquals("[t1, t2]", log.get("friend_list"));
        assertEquals("u1", log.get("uid"));
        assertEquals("tok", log.get("token"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void sendStoryAndInvitationWithTokenOpenRequestDialog() throws Exception {
        game.FB_sendStory("u1", "obj7", "askfor", "give");
        Intent story = requested(startNext());
        assertEquals("obj7", story.getStringExtra("object_id"));
        // The action type is sent upper-cased: "askfor" becomes "ASKFOR".
        assertEquals("ASKFOR", story.getStringExtra("action_type"));
        assertEquals("give", story.getStringExtra("message"));
        game.FB_invitationWithToken("tk1,tk2", "come");
        Intent invite = requested(startNext());
        assertEquals("tk1,tk2", invite.getStringExtra("to"));
        assertEquals("come", invite.getStringExtra("message"));
    }

    @Test
    public void autoSharingPostsAfterPublishLogin() throws Exception {
        game.FB_autoSharing("u1", "http://game/l", "Title", "http://game/p.png", "desc");
        Activity share = startNext();
        Intent login = requested(share);
        assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
        // Posting needs a publish login first; only after it succeeds does the feed post happen.
        shadowOf(share).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "pub"));
        assertEquals(List.of(true, ""), await("autoSharingCallback"));
        // The post's fields are read back from the "/me/feed" entry in GRAPH.
        JSONObject post = GraphRequest.GRAPH.get("/me/feed").getJSONArray("data").getJSONObject(0);
        assertEquals("Title", post.getString("title"));
        assertEquals("http://game/l", post.getString("url"));

        game.FB_autoSharing("u1", "http://game/l", "Title", "http://game/p.png", "desc");
        share = startNext();
        // A cancelled publish login reports false as the callback's first argument.
        shadowOf(share).receiveResult(requested(share), Activity.RESULT_CANCELED, null);
        assertEquals(false, ((List<?>) await("autoSharingCallback")).get(0));
    }

    @Test
    public void inviteViaUIOpensAppInviteWithAppLink() throws Exception {
        game.FB_inviteViaUI("u1", "https://app.link/x", "http://game/p.png");
        // The app invite dialog is started from the game's activity, not through ShareActivityFB.
        Intent invite = requested(host);
        assertEquals(AppInviteDialog.ACTION, invite.getAction());
        assertEquals("https://app.link/x", invite.getStringExtra("applink_url"));
    }

    @Test
    public void logoutClearsTokenAndGoogle() throws Exception {
        login();
        game.FB_logout();
        Activity share = startNext();
        assertEquals("Logout success", await("getCodeCallback"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(share.isFinishing());
    }

    @Test
    public void googleLogoutRevokesTheSignedInAccount() {
        game.GoogleP_logout();
        // The first logout runs with no Google account and logs "not signed in"; after an account
        // is added, the second logs "signed out successfully".
        shadowOf(AccountManager.get(host)).addAccount(new Account("ann@gmail.com", "com.google"));
        game.GoogleP_logout();
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ISGame")) logs.add(item.msg);
        assertEquals(List.of("G+ 未登入", "G+ 成功登出"), logs);
    }
}
