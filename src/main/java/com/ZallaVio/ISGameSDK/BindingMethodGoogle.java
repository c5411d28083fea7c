/*
 * Activity that signs the player in with a Google account and turns that sign-in into an iSGame
 * login or a guest-account binding. onCreate connects a GoogleApiClient. onConnected fetches an
 * OAuth token for the account off the main thread. onSuccess sends the token, with the client id
 * from manifest meta-data, to the game server through HttpReqTask, and done reads the server's
 * JSON reply. When Google asks for sign-in, a resolution activity runs and its result reconnects
 * the client. The failures and cancels handled here end in an alert whose button closes this
 * activity and reopens the login or guest-binding dialog.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import org.json.JSONObject;

public class BindingMethodGoogle extends ISGameActivity implements BindingMethod, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Ties the sign-in resolution started in onConnectionFailed to its result in onActivityResult;
	 * results with any other request code are ignored there.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;

	/**
	 * Passed to GoogleAuthUtil.getToken, which takes an "oauth2:" prefix followed by
	 * space-separated scope URLs.
	 */
	private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		ResourceIDHelper.Create(this);
		// Empty when the manifest lacks google_client_id meta-data; the empty id is still sent
		// along with the token.
		app_id = getAppKey();
		// Prefixing "" turns a missing extra into the text "null", so later bindingType.equals
		// calls never meet a null reference; any value but "guest" takes the login path.
		bindingType = "" +  getIntent().getStringExtra("BindingType");
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build())
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onDestroy() {
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_SIGN_IN)
			return;

		if (resultCode == RESULT_OK) {
			// After a successful sign-in the client must connect again so that onConnected runs
			// and fetches the token; the check avoids a second connect while one is under way.
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
				mGoogleApiClient.connect();
		} else if (resultCode == RESULT_CANCELED) {
			onCancel();
		} else {
			onError("sign in result " + resultCode);
		}
	}

	private String getAppKey()
	{
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null && appInfo.metaData.getString("google_client_id") != null)
				return appInfo.metaData.getString("google_client_id");
		} catch (PackageManager.NameNotFoundException e) {
		}
		IsLog.i(TAG, "google_client_id not set");
		return "";
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		IsLog.i(TAG, "onConnected");
		getToken(Plus.AccountApi.getAccountName(mGoogleApiClient));
	}

	@Override
	public void onConnectionSuspended(int cause) {
		IsLog.i(TAG, "onConnectionSuspended");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "onConnectionFailed: " + result.toString());
		// Only a sign-in-required failure that carries a resolution can be recovered here; every
		// other error goes straight to the failure alert.
		if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				onError(e.toString());
			}
		} else {
			onError(result.toString());
		}
	}

	private void getToken(final String accountName)
	{
		// GoogleAuthUtil.getToken blocks on network work, so it runs in doInBackground, and its
		// result is handled back on the main thread in onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleAuthUtil.getToken(BindingMethodGoogle.this, accountName, SCOPES, new Bundle());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} catch (GoogleAuthException e) {
					Log.e(TAG, e.toString());
				}
				// Either exception is only logged; the null result makes onPostExecute report "no
				// access token" and show the failure alert.
				return null;
			}

			@Override
			protected void onPostExecute(String token) {
				if (token != null)
					onSuccess(token);
				else
					onError("no access token");
			}
		}.execute();
	}

	@Override
	public void done(JSONObject result) {
		// JsonValid treats a null reply as an empty object, so an unreachable server takes the
		// error branch.
		JsonValid valid = new JsonValid(result);
		IsLog.i(TAG, "Google done~");
		if( valid.isValid() )
		{
            if (bindingType.equals("guest")) {
                // Shown on ISGame's current activity because this activity finishes right after.
                DialogBindingSuccess.create(ISGame.getActivity(), "guest").show(true, valid.getValue("username"));
                finish();
            } else {
                // Login path: this activity and ISGame's activity close, then the game listener
                // receives the code that HttpReqTask kept from the reply.
                finish();
                ISGame.finish();
                ISGame.mListener.getCodeCallback(HttpReqTask.getCode());
            }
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

	/**
	 * Returns the player to the screen they came from: the guest-binding dialog for the uid passed
	 * in the intent, or the login dialog for any other bindingType.
	 */
	private void processFinish()
	{
        IsLog.i(TAG, "processFinish");
        finish();
        if (bindingType.equals("guest")) {
            Intent intent = getIntent();
            String uid = intent.getStringExtra("uid");
            DialogBindingGuest.create(ISGame.getActivity(), uid).show();
        } else {
            DialogLogin.create(ISGame.getActivity()).show();
        }
	}

	private String TAG = "BindingMethodGoogle";

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void showProgressDialog() {
		mProcessDialog = ProgressDialog.show(this, "Google", ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);
	}

	@Override
	public void dismissProgressDialog() {
		// mProcessDialog is static and may be null or already hidden; in either case dismissing
		// does nothing.
		if ( mProcessDialog != null && mProcessDialog.isShowing() )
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
	private GoogleApiClient mGoogleApiClient;
	private String app_id;
	private static ProgressDialog mProcessDialog;

	private void onSuccess(String token) {
		IsLog.d("AccessToken received");

		HttpReqTask _task = new HttpReqTask(this, this);

        // A guest binding also sends the guest's uid and goes to guestbinding.html; every other
        // bindingType logs in through google_accessGuest.html.
        if (bindingType.equals("guest")) {

            Intent intent = getIntent();
            String uid = intent.getStringExtra("uid");

            _task.setUrl("guestbinding.html").addParty3rdParameters(token, app_id, uid).execute();
        } else {
            _task.setUrl("google_accessGuest.html").addParty3rdParameters(token, app_id).execute();
        }
	}

	private void onCancel() {
		IsLog.d("onCancel!!");
		String msg = ResourceIDHelper.getString("isg_login_oncancel");

		showAlert(msg);
	}

	private void onError(String error) {
		Log.e(TAG, error);
		showAlert(ResourceIDHelper.getString("isg_login_failed"));
	}
}
