/*
 * Runs a Facebook login and sends the access token to the server, either to bind a guest account
 * or to sign in. onCreate registers this activity as the LoginManager callback, logs out any
 * current session and starts a read-permission login. onActivityResult forwards the result to the
 * CallbackManager, which then calls onSuccess, onCancel or onError. onSuccess posts the token, and
 * done handles the reply. Cancel, error and a dismissed error alert lead to processFinish, which
 * finishes this activity and reopens the guest binding dialog or the login dialog.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class BindingMethodFb extends ISGameActivity implements BindingMethod, FacebookCallback<LoginResult> {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		app_id = Constants.FB_APPID;
		callbackManager = CallbackManager.Factory.create();
		// Prefixing "" turns a missing extra into the string "null", so bindingType is never null
		// and the equals calls below never see null. With no extra, the type is simply not guest.
		bindingType = "" +  getIntent().getStringExtra("BindingType");
		LoginManager.getInstance().registerCallback(callbackManager, this);
		// Logging out first means the login below starts with no current session.
		LoginManager.getInstance().logOut();
		doLogin();
	}

	private void doLogin()
	{
		ArrayList<String> permissions = new ArrayList<String>();
		permissions.add("user_friends");
		permissions.add("email");
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login result never reaches onSuccess, onCancel or
		// onError.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void done(JSONObject result) {
		JsonValid valid = new JsonValid(result);
		IsLog.i(TAG, "FB done~");
		if( valid.isValid() )
		{
            if (bindingType.equals("guest")) {
                DialogBindingSuccess.create(ISGame.getActivity(), "guest").show(true, valid.getValue("username"));
                finish();
            } else {
                // For a sign-in, both this activity and ISGame finish, and the listener gets
                // HttpReqTask.getCode(), which is read from the class after the request.
                finish();
                ISGame.finish();
                ISGame.mListener.getCodeCallback(HttpReqTask.getCode());
            }
		} else {
			// Built with the constructor, not getInstance, so its dialogs are hosted by this
			// activity. The listener both dismisses the dialog and calls processFinish.
			AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(this, result);
			alertDialog.initDialog(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whatButton)
				{
					dialog.dismiss();
					processFinish();
				}
			});
		}
	}

	private void processFinish()
	{
        IsLog.i(TAG, "processFinish");
        finish();
        // A guest binding reopens DialogBindingGuest with the uid from the starting intent, the
        // same extra that onSuccess sends.
        if (bindingType.equals("guest")) {
            Intent intent = getIntent();
            String uid = intent.getStringExtra("uid");
            DialogBindingGuest.create(ISGame.getActivity(), uid).show();
        } else {
            DialogLogin.create(ISGame.getActivity()).show();
        }
	}

	private String TAG = "BindingMethodFb";

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void showProgressDialog() {
		mProcessDialog = ProgressDialog.show(this, "FB", ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);
	}

	@Override
	public void dismissProgressDialog() {
		if ( mProcessDialog.isShowing() )
			mProcessDialog.dismiss();
	}

	protected void showAlert(String msg){

		showAlert(msg, new DialogInterface.OnClickListener()	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				processFinish();
			}
		});
	}

	private String bindingType;
	private CallbackManager callbackManager;
	private String app_id;
	private static ProgressDialog mProcessDialog;

	@Override
	public void onSuccess(LoginResult result) {
		IsLog.d("AccessToken received");

		// The token comes from the SDK's current AccessToken, not from result.
		// addParty3rdParameters takes the token, the app id and, for a guest binding, the uid.
		String at = AccessToken.getCurrentAccessToken().getToken();
		HttpReqTask _task = new HttpReqTask(this, this);

        // Guest binding posts to guestbinding.html with the uid, and any other type posts to
        // fb_guest.html without it.
        if (bindingType.equals("guest")) {

            Intent intent = getIntent();
            String uid = intent.getStringExtra("uid");

            _task.setUrl("guestbinding.html").addParty3rdParameters(at, app_id, uid).execute();
        } else {
            _task.setUrl("fb_guest.html").addParty3rdParameters(at, app_id).execute();
        }
	}

	@Override
	public void onCancel() {
		IsLog.d("onCancel!!");
		String msg = ResourceIDHelper.getString("isg_login_oncancel");

		showAlert(msg);
	}

	@Override
	public void onError(FacebookException error) {
		Log.e(TAG, error.toString());
		showAlert(error.getMessage());
	}
}
