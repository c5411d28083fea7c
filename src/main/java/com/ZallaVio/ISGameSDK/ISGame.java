/*
 * Static entry point through which a host game drives the SDK. It holds one instance bound to the
 * first activity passed in, and turns most calls into an explicit Intent for an SDK activity,
 * carrying "type", "page", "uid" or a "parameters" Bundle as extras. Account data goes into the
 * default SharedPreferences, while orientation, fullscreen, debug and meta-data values are written
 * to static fields. The Graph user-info result comes back through the static mListener, so
 * setListener must be called before FB_getUserInfo. getInstance must run first, because every
 * method uses mUnityActivity and the constructor loads the meta-data.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ISGame {
    private static ISGame mThisInstance;
    /**
     * Static, and set only by the constructor, so it stays bound to the first activity handed to
     * getInstance; every launch below starts from it.
     */
    public static Activity mUnityActivity;
    /**
     * Read by getActivity and finish; nothing in this class assigns it, and finish checks it for
     * null.
     */
    public static Activity mCurActivity;
    public static ISGameListener mListener;
    /**
     * Static flag set by setFullscreen; this class only stores it.
     */
    public static boolean isFullscreen = false;

    private String TAG = ISGame.class.getSimpleName();

    private ISGame(Activity cur_activity) {
        mUnityActivity = cur_activity;
        init();
        // Orientation is refreshed from the host activity here, and again before each login,
        // binding, report or page launch.
        Orientation.getOrientation(mUnityActivity).update();
    }

    public static ISGame getInstance(Activity activity) {
        IsLog.d("get iSGame instance");
        // Not synchronized. Later calls return the existing instance and ignore their activity
        // argument.
        if (mThisInstance == null) {
            mThisInstance = new ISGame(activity);
        }
        return mThisInstance;
    }

    public void startLogin() {
        startLogin("");
    }

    public void startLogin(String key) {
        Orientation.getOrientation(mUnityActivity).update();
        Intent _Intent = new Intent();
        _Intent.putExtra("type","login");
        // startLogin() with no argument passes an empty key.
        _Intent.putExtra("key", key);
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGameLaunchActivity");
        mUnityActivity.startActivity(_Intent);
    }

    public void startBinding(String uid) {
        // The uid is written under "isGame_uid" before the binding screen is started.
        saveUID(uid);
        Orientation.getOrientation(mUnityActivity).update();
        Intent _Intent = new Intent();
        _Intent.putExtra("type","binding");
        _Intent.putExtra("uid", uid);
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGameLaunchActivity");
        mUnityActivity.startActivity(_Intent);
    }

    public void startReport(String uid) {
        saveUID(uid);
        Orientation.getOrientation(mUnityActivity).update();
        Intent _Intent = new Intent();
        _Intent.putExtra("type", "report");
        _Intent.putExtra("uid", uid);
        // Opens ISGWebviewActivity with type "report", which sends the user to the external
        // browser with a signed query built from this uid.
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
        mUnityActivity.startActivity(_Intent);
    }

    public void showPageNews() {
        Orientation.getOrientation(mUnityActivity).update();
        Intent _Intent = new Intent();
        // No "type" extra is set, so ISGWebviewActivity takes its SDK-redirect branch and sends
        // "type=news".
        _Intent.putExtra("page", "news");
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
        mUnityActivity.startActivity(_Intent);
    }

    public void showPageAct() {
        Orientation.getOrientation(mUnityActivity).update();
        Intent _Intent = new Intent();
        _Intent.putExtra("page", "activity");
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
        mUnityActivity.startActivity(_Intent);
    }

    public void SaveGameInfo(String Info) {
        try {
            String iSGameID = "null";
            String serverID = "null";
            String nickname = "null";
            String accountID  = "null";
            JSONObject userInfo = new JSONObject(Info);
            for(Iterator<?> keys = userInfo.keys();keys.hasNext();){
                String key = (String)keys.next();
                // Every value must be a JSON string. For numbers or nested objects the cast throws
                // ClassCastException, which the JSONException handler does not catch.
                String value = (String)userInfo.get(key);
                // Each key is stored under its own name, known or not; the switch only captures
                // the four IDs used below.
                saveString(key, value);
                switch(key){
                    case "accountID":
                        accountID  = userInfo.getString("accountID");
                        break;
                    case "nickname":
                        nickname = userInfo.getString("nickname");
                        break;
                    case "serverID":
                        serverID = userInfo.getString("serverID");
                        break;
                    case "iSGameID":
                        iSGameID = userInfo.getString("iSGameID");
                        break;
                }
            }
            // Missing IDs keep the text "null". {"iSGameID":"7","accountID":"9"} gives customer ID
            // "7_9", and the same input without accountID gives "7_null".
            AppsFlyerLib.setCustomerUserId(iSGameID+"_"+accountID);
        } catch (JSONException e) {
            // Malformed JSON fails in the JSONObject constructor, before anything is stored or
            // sent to AppsFlyer.
            e.printStackTrace();
        }
    }

    public void saveString(String key ,String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mUnityActivity);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns only after the preference file is updated.
        editor.commit();
        System.out.println("key: "+key+" , value: "+value);
    }

    public void saveUID(String uid) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mUnityActivity);
        SharedPreferences.Editor editor = sp.edit();
        // Same default preference file as saveString, under the fixed key "isGame_uid".
        editor.putString("isGame_uid",uid);
        editor.commit();
    }

    public void FB_getUserInfo(){
        Bundle params = new Bundle();
        params.putString("fields", "id,first_name,gender,last_name,link,locale,name,updated_time,picture");

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        try{
                            JSONObject graph = response.getJSONObject();
                            Log.d(TAG,graph.toString());
                            mListener.FB_getUserInfoCallback(graph.toString());
                        }
                        catch(NullPointerException e){
                            // If the response has no JSON body, graph is null and the resulting
                            // NullPointerException is reported to the listener as the text "No
                            // Login FB!!" instead of JSON.
                            mListener.FB_getUserInfoCallback("No Login FB!!");
                        }
                    }
                });
        // The request runs asynchronously; the listener is called from the Graph callback, not
        // from this method.
        request.executeAsync();
    }

    public void FB_inviteViaFriendList(String uid,String description,Boolean autoSelect){
        Intent _Intent = new Intent();
        // Every ShareActivityFB launch passes one "parameters" Bundle whose "action" string
        // selects the operation, here "invite".
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","invite");
        parameters.putString("uid", uid);
        parameters.putString("description",description);
        parameters.putBoolean("autoselect",autoSelect);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_sendStory(String uid, String objectID, String actionType, String Message){
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","request");
        parameters.putString("uid", uid);
        parameters.putString("objectid", objectID);
        parameters.putString("actiontype", actionType);
        parameters.putString("message", Message);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_autoSharing(String uid, String link, String name, String picUrl, String description){
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","share");
        parameters.putString("uid", uid);
        parameters.putString("name", name);
        parameters.putString("link", link);
        parameters.putString("picture",picUrl);
        parameters.putString("description",description);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_inviteViaUI(String uid, String appLinkUrl, String previewImageUrl){
        AppInviteDialog appInviteDialog = new AppInviteDialog(mUnityActivity);
        // When the dialog cannot be shown, nothing happens and no result is reported.
        if (AppInviteDialog.canShow()) {

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            appInviteDialog.show(content);
        }
    }

    public void FB_getAuthFndList(String uid){
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","friend");
        parameters.putString("uid", uid);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_getInvitableFndList(String excludeIDs){
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","getInvitableFriends");
        parameters.putString("excludeids", excludeIDs);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_invitationWithToken(String tokenString, String description){
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","invitebytoken");
        parameters.putString("description", description);
        parameters.putString("tokenString", tokenString);
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void FB_logout(){
        // Google sign-out runs first and blocks this thread until its connection attempt ends;
        // only then is the Facebook logout screen started.
        GoogleP_logout();
        Intent _Intent = new Intent();
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.ShareActivityFB");
        Bundle parameters = new Bundle();
        parameters.putString("action","logout");
        _Intent.putExtra("parameters",parameters);
        mUnityActivity.startActivity(_Intent);
    }

    public void GoogleP_logout()
    {
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mUnityActivity)
                .addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        // blockingConnect waits for the connection result on the calling thread, and isConnected
        // then tells whether there is a session to revoke.
        mGoogleApiClient.blockingConnect();
        if (mGoogleApiClient.isConnected()) {
            // Revokes access and disconnects; the callback only logs whether this succeeded.
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.i(TAG, "G+ 成功登出");
                            }else{
                                Log.i(TAG, "G+ 登出失敗");
                            }
                        }
                    });
        }else{
            Log.i(TAG,"G+ 未登入");
        }
    }

    public void setOrientation(int orientation) {
        // Writes the static Constants.ORIENTATION, which ISGWebviewActivity re-requests on
        // configuration changes.
        Constants.ORIENTATION = orientation;
    }

    public void setFullscreen(boolean isFull) {
        isFullscreen = isFull;
    }

    /* api mode */
    public void API_FBLogin(){
        Intent _Intent = new Intent();
        _Intent.putExtra("type","login");
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.APILoginFlowFB");
        mUnityActivity.startActivity(_Intent);
    }

    public void API_GoogleLogin(){
        Intent _Intent = new Intent();
        _Intent.putExtra("type","login");
        _Intent.setClassName(mUnityActivity,"com.ZallaVio.ISGameSDK.APILoginFlowGoogle");
        mUnityActivity.startActivity(_Intent);
    }

    public void API_FastLogin(){
        Intent _Intent = new Intent();
        // Guest login and relogin both go to APILoginFlowFast and differ only by "type"; relogin
        // also passes the account ID as "key".
        _Intent.putExtra("type","IS_guest_login");
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.APILoginFlowFast");
        mUnityActivity.startActivity(_Intent);
    }

    public void API_Relogin(String accountID){
        Intent _Intent = new Intent();
        _Intent.putExtra("type","relogin");
        _Intent.putExtra("key", accountID);
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.APILoginFlowFast");
        mUnityActivity.startActivity(_Intent);
    }

    public void API_FBBinding(String accountID){
        Intent _Intent = new Intent();
        // Binding reuses the login flow with type "guest" and the account ID as "uid". The Google
        // variant below is the same except for its target.
        _Intent.putExtra("type","guest");
        _Intent.putExtra("uid", accountID);
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.APILoginFlowFB");
        mUnityActivity.startActivity(_Intent);
    }
    public void API_GoogleBinding(String accountID){
        Intent _Intent = new Intent();
        _Intent.putExtra("type","guest");
        _Intent.putExtra("uid", accountID);
        _Intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.APILoginFlowGoogle");
        mUnityActivity.startActivity(_Intent);
    }

    /*
     * Display the iSGame privacy policy
     * */

    public void showPrivacyPage() {
        Intent _intent = new Intent();
        IsLog.i(TAG, "====開啟iSGame平台 用戶協議====");
        _intent.putExtra("type", "oauth");
        // Uses the "oauth" branch, where the page name becomes the path of the web address.
        _intent.putExtra("page", "privacy_index_sdk.html");
        _intent.setClassName(mUnityActivity, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
        mUnityActivity.startActivity(_intent);
    }

    public String getCode() {
        return HttpReqTask.getCode();
    }

    public void setListener(ISGameListener listener) {
        mListener = listener;
    }

    public void debug() {
        Constants.DEBUG = true;
    }

    public static Activity getActivity() {
        return mCurActivity;
    }

    public static void finish() {
        IsLog.d("iSGame closed!");
        // Does nothing when no current activity is recorded.
        if(mCurActivity != null)
            mCurActivity.finish();
    }

    public void setLocale(String region) {
        IsLog.d("set region");
        Zone zone = new Zone(mUnityActivity);
        // Stores the region through Zone; ISGWebviewActivity reads it back for its "locale" query
        // parameter.
        zone.setLocale(region);
    }

    /* AppsFlyer */
    public void AF_trackEvent(String event, String value) {
        try {
            AFUtils.trackAFEvent(mUnityActivity, event, value);
        } catch (JSONException e) {
            // A JSONException from the event value is logged and not rethrown.
            Log.e(TAG, "eventValues format invalidate!!");
        }
    }

    public String AF_getConversionData() {
        // Returns the stored conversion data, or "{}" when none has been saved.
        return PreferenceManager.getDefaultSharedPreferences(mUnityActivity).getString("af_conversiondata", "{}");
    }

    public void AF_setUserEmails(String... email) {
        // The addresses are handed to AppsFlyer with MD5 set as the hashing mode.
        AppsFlyerLib.setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, email);
    }

    /*
     * Debug Mode
     * */

    public void debug_page(String type) {
        // A null type throws NullPointerException; an unknown type shows nothing.
        if(type.equals("success_page")) {
            DialogBindingSuccess dialog = DialogBindingSuccess.create(mUnityActivity, "guest");
            dialog.show(true, "tester@mail.example");
        } else if(type.equals("dialog_device")) {
            String text = ResourceIDHelper.getString("isg_has_signin_by_other_device");
            // The string resource is a format pattern, filled with a sample name and then rendered
            // as HTML.
            text = String.format(text, "sample user");
            Spanned msg = Html.fromHtml(text);
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mUnityActivity);
            MyAlertDialog.setTitle("Tip");
            MyAlertDialog.setMessage(msg);
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            MyAlertDialog.setPositiveButton("confirm", OkClick);
            MyAlertDialog.setNegativeButton("cancel", CancelClick);
            // Both buttons only dismiss, and setCancelable(false) leaves them as the only way to
            // close the dialog.
            MyAlertDialog.setCancelable(false);
            MyAlertDialog.show();
        } else if(type.equals("dialog_maintain")) {
            DialogMaintain dialog = DialogMaintain.create(mUnityActivity, "");
            dialog.show();
        }
    }

    private void init() {
        // ResourceIDHelper is set up with the host activity before the meta-data is read.
        ResourceIDHelper.Create(mUnityActivity);

        try {
            ApplicationInfo ai = mUnityActivity.getPackageManager().getApplicationInfo(mUnityActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Values come from the application's manifest meta-data; a missing key leaves the
            // field null.
            Constants.CLIENT_ID = bundle.getString("client_id");
            Constants.REDIRECT_URI = bundle.getString("redirect_uri");
            Constants.FB_APPID = bundle.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            IsLog.i(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            IsLog.i(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

}
