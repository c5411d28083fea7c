/*
 * Quick-login variant. After the base device-info reply is valid, a "type" of "IS_guest_login"
 * logs in as guest with a random UUID through "login_sdkguest.html". Any other type logs in again
 * with the intent's "key" through "login_sdkrelogin_json.html". Both replies go to codeCallback.
 */
package com.ZallaVio.ISGameSDK;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class APILoginFlowFast extends APILoginFlow
   {
    private final static String TAG = "API Login Fast";

    @Override
    public void done(JSONObject result)
       {
        super.done(result);
        if (!new JsonValid(result).isValid()) return; // the maintenance notice or the retry alert shows instead
        dismissRetryAlert();

        String type = getIntent().getStringExtra("type");

        // A new random UUID is made each time done() gets this far, and nothing here stores it.
        String uuid = _getUUID(); // getUUID
        // The intent must carry a "type" extra, because equals() is called on it.
        if (type.equals("IS_guest_login"))
           {
            IsLog.i(TAG, "UUID: " + uuid);
            new HttpReqTask(this, new APILoginFlow.codeCallback()).setUrl("login_sdkguest.html").addIsgameParameters(uuid).execute();
           }
        else
           {
            Log.i(TAG, "flow start");
            String key = getIntent().getStringExtra("key");
            new HttpReqTask(this, new APILoginFlow.codeCallback()).setUrl("login_sdkrelogin_json.html").addPostData("key", key).execute();
           }
       }

    // 取得UUID
    private String _getUUID()
       {
        return UUID.randomUUID().toString();
       }

   }
