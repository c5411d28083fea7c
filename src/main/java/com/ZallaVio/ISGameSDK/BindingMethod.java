/*
 * Contract for binding activities: done takes a server JSON result, and the other methods expose
 * the activity and its progress dialog.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

interface BindingMethod {

	public void done(JSONObject result);
	public Activity getActivity();
	public Intent getIntent();
	public void showProgressDialog();
	public void dismissProgressDialog();
}
