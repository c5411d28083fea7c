/*
 * Facebook variant of the login flow. Once the base device-info reply is valid, it logs out any
 * current Facebook session and starts a login asking for "user_friends" and "email". The result
 * reaches onSuccess through the CallbackManager, which onActivityResult feeds. The current access
 * token goes to "guestbinding.html" with the guest uid when the "type" extra is "guest", and to
 * "fb_guest.html" otherwise. Cancel and error show an alert whose button ends the flow as a login
 * failure.
 */
package com.ZallaVio.ISGameSDK;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class APILoginFlowFB extends APILoginFlow implements FacebookCallback<LoginResult>
   {
    private CallbackManager callbackManager;
    private final static String TAG = "API Login Flow FB";

    @Override
    public void done(JSONObject result)
       {
        super.done(result);
        if (!new JsonValid(result).isValid()) return; // the maintenance notice or the retry alert shows instead
        // Created only after a valid reply. onActivityResult expects it to exist, which holds once
        // done() has started the login.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
        // Logging out first clears any current session before the new login starts.
        LoginManager.getInstance().logOut();

        doLogin();
       }

    private void doLogin()
       {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("user_friends");
        permissions.add("email");

        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
       }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
       {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
       }

    @Override
    public void onSuccess(LoginResult result)
       {
        IsLog.d("AccessToken: " + result.getAccessToken());

        // Appending "" turns a missing extra into "null", so equals() is never called on null and
        // a missing type takes the non-guest path.
        String bindingType = getIntent().getStringExtra("type") + "";
        String at = AccessToken.getCurrentAccessToken().getToken();

        if (bindingType.equals("guest"))
           {
            HttpReqTask _task = new HttpReqTask(this, new bindingCallback());
            String uid = getIntent().getStringExtra("uid");
            _task.setUrl("guestbinding.html").addParty3rdParameters(at, Constants.FB_APPID, uid).execute();
           }
        else
           {
            HttpReqTask _task = new HttpReqTask(this, new codeCallback());
            _task.setUrl("fb_guest.html").addParty3rdParameters(at, Constants.FB_APPID).execute();
           }
       }

    @Override
    public void onCancel()
       {
        IsLog.d("onCancel!!");
        showAlert("使用者取消登錄或您的網路環境不允許FB連線。");
       }

    @Override
    public void onError(FacebookException error)
       {
        Log.e(TAG, error.toString());
        showAlert(error.getMessage());
       }

    protected void showAlert(String msg)
       {
        // Closes any retry alert first. The inherited two-argument showAlert then shows msg, and
        // its button ends the flow.
        dismissRetryAlert();

        showAlert(msg, new DialogInterface.OnClickListener()
           {
            @Override
            public void onClick(DialogInterface dialog, int which)
               {
                APILoginFlowFB.this.finishWithLoginFilure();
               }
           });
       }

   }
