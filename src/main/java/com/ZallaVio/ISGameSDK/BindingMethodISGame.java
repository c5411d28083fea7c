/*
 * Logs in to iSGame as soon as the activity is created: launchMode "relogin" posts the intent's
 * key to the relogin page, and any other mode asks for a guest login with a new random UUID.
 * done() receives the server's JSON reply. A valid reply closes this activity and ISGame and gives
 * the listener the code. An invalid one shows the server's error, and once that is confirmed it
 * closes this activity and reopens the login dialog on ISGame's activity.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

/**
 * iSGame 帳號登入：快速登入 (launchMode = "fast_login") 或以 key 重新登入 (launchMode = "relogin")
 */
public class BindingMethodISGame extends ISGameActivity implements BindingMethod {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		ResourceIDHelper.Create(this);
		// Prefixing "" turns a missing extra into the text "null", so launchMode is never null and
		// such a launch takes the guest branch.
		launchMode = "" + getIntent().getStringExtra("launchMode");
		doLogin();
	}

	private void doLogin()
	{
		if (launchMode.equals("relogin")) {
			IsLog.i(TAG, "relogin");
			String key = getIntent().getStringExtra("key");
			new HttpReqTask(this, this).setUrl("login_sdkrelogin_json.html").addPostData("key", key).execute();
		} else {
			String uuid = UUID.randomUUID().toString();
			IsLog.i(TAG, "UUID: " + uuid);
			new HttpReqTask(this, this).setUrl("login_sdkguest.html").addIsgameParameters(uuid).execute();
		}
	}

	@Override
	public void done(JSONObject result) {
		JsonValid valid = new JsonValid(result);
		IsLog.i(TAG, "iSGame done~");
		if( valid.isValid() )
		{
			finish();
			ISGame.finish();
			// The code is read from HttpReqTask's static state, not from result.
			ISGame.mListener.getCodeCallback(HttpReqTask.getCode());
		} else {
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
		DialogLogin.create(ISGame.getActivity()).show();
	}

	private String TAG = "BindingMethodISGame";

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void showProgressDialog() {
		mProcessDialog = ProgressDialog.show(this, "iSGame", ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);
	}

	@Override
	public void dismissProgressDialog() {
		if ( mProcessDialog != null && mProcessDialog.isShowing() )
			mProcessDialog.dismiss();
	}

	private String launchMode;
	private static ProgressDialog mProcessDialog;
}
