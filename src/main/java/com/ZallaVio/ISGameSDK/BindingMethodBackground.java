/*
 * Gathers device identifiers and a push registration id, posts them to deviceinfo.html, then hands
 * off to the login dialog or to another dialog. onCreate stores the MAC and IMEI in Constants and
 * calls Binding. The first two attempts run regInBack, which waits for the advertising-id lookup
 * and then calls regGCM; later attempts call regGCM on the calling thread. In done, a valid reply
 * finishes this activity and shows DialogLogin with the relogin key. msgId 1511 shows
 * DialogMaintain, and any other failure shows a retry alert that calls Binding again.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class BindingMethodBackground extends ISGameActivity implements BindingMethod {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Gives dismissProgressDialog an object to call isShowing on before showProgressDialog
        // ever replaces it.
        mProcessDialog = new ProgressDialog(this);
		ResourceIDHelper.Create(this);

        // Replaces the empty default and becomes null when the intent has no "key" extra. done
        // later passes this value to DialogLogin.show.
        mReloginKey = getIntent().getStringExtra("key");

		// The identifiers are written to Constants before Binding starts any registration.
		getMac();
		getIMEI();
		Binding();
	}

	private String TAG = "BindingMethodBackground";

	String mRegId = "";

    public void Binding(){
		IsLog.i(TAG, " Binding");

        // Counts every call, including those from the retry button, and is never reset. Calls 1
        // and 2 start regInBack, and each call from 3 on runs regGCM directly.
        mTryTime ++;

		// first attempts go through regInBack; later ones register directly and offer a retry on timeout
		if ( mTryTime < 3 ) {
			Thread _reg = new regInBack();
			_reg.start();
		} else {
			IsLog.i(TAG, "try " + mTryTime + " times");
			try {
				regGCM();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				// On this path only a TimeoutException brings up the retry alert; the other two
				// exceptions are just printed.
				showRetryAlert();
			}
		}
	}


    /**
     * The alert cannot be cancelled, so the retry button is the only way on. It dismisses the
     * alert and calls Binding again, which raises mTryTime.
     */
    private void showRetryAlert()
    {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(BindingMethodBackground.this);
        MyAlertDialog.setPositiveButton("retry", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                Binding();
            }
        });

        String msg = ResourceIDHelper.getString("isg_connect_failed");
        MyAlertDialog.setMessage(msg);
        MyAlertDialog.setCancelable(false);
        MyAlertDialog.show();
    }

	private void regGCM() throws InterruptedException, ExecutionException, TimeoutException {

		ISGCMRegistration register = new ISGCMRegistration(this);
		// mRegId is the value posted as push_id below.
		mRegId = register.getRegistrationId(this);

        // if GCM has not been registered yet, register it
		if( "".equals(mRegId) )
			register.Registar("YOUR_GCM_SENDER_ID");

        // tm is final so the Runnable can read it. The request is built on the UI thread because
        // regGCM may be running on regInBack's worker thread.
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new HttpReqTask(BindingMethodBackground.this, BindingMethodBackground.this).setUrl("deviceinfo.html")
					.addPostData("platform", "Android")
					.addPostData("push_id", mRegId)
					.addPostData("phone_number", tm.getLine1Number())
					.execute();
			}
		});
	}

    @Override
	public void done(JSONObject result) {
		IsLog.i(TAG, "Device info");

		final JsonValid valid = new JsonValid(result);

        // Also closes an existing loginDialog before either branch shows a new dialog.
        dismissProgressDialog();
		if( !valid.isValid() )
		{
			IsLog.i(TAG, "json valid fail");

            String msgId = valid.getValue("msgId");
            final String msg = valid.getValue("msg");

			if ("1511".equals(msgId))    // 維護, 直接顯示維護訊息
            {
				IsLog.i(TAG, "show maintain");
				// The activity finishes before the dialog is shown, so the dialog is hosted by
				// ISGame.mCurActivity and not by this activity.
				finish();

                DialogMaintain.create(ISGame.mCurActivity, msg).show();
            }
			else
            {
				IsLog.i(TAG, "show retry alert");
				showRetryAlert();
            }
		}else{
			IsLog.i(TAG, "show login");
			finish();
            // Kept in a static field so that a later instance's dismissProgressDialog can close
            // it.
            loginDialog = DialogLogin.create(ISGame.mCurActivity);
            loginDialog.show(mReloginKey);
		}
	}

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
        // Relies on onCreate having assigned mProcessDialog, which is static and shared by every
        // instance.
        if ( mProcessDialog.isShowing() )
            mProcessDialog.dismiss();

        if (loginDialog != null)
            loginDialog.dismissLoginDialog();
    }


	private String mReloginKey = "";
    private int mTryTime = 0;
    private static DialogLogin loginDialog = null;

	/**
	 * Starts the advertising-id lookup on its own thread and joins it, so regGCM begins only after
	 * the lookup ends. Any exception here posts the retry alert to the UI thread, where dialogs
	 * must be shown.
	 */
	class regInBack extends Thread {
		@Override
		public void run() {
			IsLog.i(TAG, "regInBack Thread");
			super.run();

			try {
				Thread _thread = new regAdvertisingId();
				_thread.start();
				_thread.join();
				regGCM();
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRetryAlert();
					}
				});
			}
		}
	}

	/**
	 * Exceptions are only printed, so a failed lookup does not stop regInBack from going on to
	 * regGCM.
	 */
	class regAdvertisingId extends Thread {
		@Override
		public void run() {
			IsLog.i(TAG, "regAdvertisingId Thread");
			super.run();

			try {
				getAdvertisingId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getAdvertisingIdInfo blocks while it talks to Google Play services, which is why this runs
	 * inside regAdvertisingId and not on the main thread.
	 */
	private void getAdvertisingId() {
		AdvertisingIdClient.Info adInfo = null;

		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
		} catch (IOException e) {
			IsLog.i(TAG,"Unrecoverable error connecting to Google Play services");
			IsLog.i(TAG,"e.g. the old version of the service doesn't support getting AdvertisingId");
		} catch (GooglePlayServicesNotAvailableException e) {
			IsLog.i(TAG,"Google Play services is not available entirely.");
		}catch(IllegalStateException e) {
			IsLog.i(TAG,"IllegalStateException.");
		} catch (GooglePlayServicesRepairableException e) {
			IsLog.i(TAG,"GooglePlayServicesRepairableException.");
		}

		Constants.ADVERTISING_ID = adInfo.getId(); // 取得廣告ID
	}

	private void getMac() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A missing MAC address is stored as an empty string, not null.
		Constants.MAC = (info.getMacAddress() != null)? info.getMacAddress() : "";
		IsLog.i(TAG, "MAC: " + Constants.MAC);
	}

	private void getIMEI() {
        TelephonyManager telephonemanage = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		Constants.IMEI = telephonemanage.getDeviceId();
		IsLog.i(TAG, "IMEI: " + Constants.IMEI);
	}

    static private ProgressDialog mProcessDialog;
}
