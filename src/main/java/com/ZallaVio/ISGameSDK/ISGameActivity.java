/*
 * Base Activity for the SDK screens; showAlert shows a non-cancelable message whose single confirm
 * button runs the given listener.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * SDK 各畫面的共同 Activity
 */
public class ISGameActivity extends Activity {

	protected void showAlert(String msg, DialogInterface.OnClickListener listener) {
		// Points ResourceIDHelper at this activity so the button label is looked up here.
		ResourceIDHelper.Create(this);
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(ResourceIDHelper.getString("isg_dialog_confirm"), listener)
				.setCancelable(false).show();
	}
}
