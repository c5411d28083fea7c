/*
 * Base activity for the SDK login flows. On creation it stores the device MAC and IMEI in
 * Constants, then calls Binding(), which on a worker thread fetches the advertising ID, registers
 * for GCM and posts device info to "deviceinfo.html" through HttpReqTask. The reply comes back to
 * done(): msgId 1511 shows a maintenance dialog and any other invalid reply shows a retry alert
 * whose button re-enters Binding(). The subclasses here override done() to start their own login
 * after a valid reply, passing the inner bindingCallback or codeCallback to HttpReqTask so that
 * results reach ISGame.mListener.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class APILoginFlow extends ISGameActivity implements BindingMethod
   {
    private final static String TAG = "Login Flow";
    /**
     * Static and shared by all instances. onCreate seeds it with an unshown dialog so that
     * dismissProgressDialog() can call isShowing() before showProgressDialog() has run.
     */
    private static ProgressDialog mProcessDialog;
    /**
     * Static so that dismissRetryAlert(), called from subclasses, reaches the alert last created
     * by showRetryAlert().
     */
    private static AlertDialog retrydialog;
    /**
     * Holds the registration ID read in regGCM(); it is sent as push_id.
     */
    String mRegId = "";
    /**
     * Counts Binding() calls for the life of this activity and is never reset, so each retry keeps
     * raising it.
     */
    private int mTryTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
       {
        super.onCreate(savedInstanceState);
        mProcessDialog = new ProgressDialog(this);

        // The helper is created first because showRetryAlert() and showProgressDialog() look up
        // strings through it.
        ResourceIDHelper.Create(this);
        // MAC and IMEI are read synchronously here, so they are in Constants before Binding()
        // starts the background work.
        getMac();
        getIMEI();
        Binding();
       }

    public void Binding()
       {
        IsLog.i(TAG, " Binding");
        // The first two calls (mTryTime 1 and 2) run registration on a regInBack thread. From the
        // third call on, for example after two taps on retry, regGCM() runs directly on the
        // calling thread, and only a TimeoutException there brings back the retry alert.
        mTryTime++;
        if(mTryTime<3)
           {
              Thread _reg = new regInBack();
              _reg.start();
           }
        else 
           {
              IsLog.i(TAG,"try "+mTryTime+" times");
              try {regGCM();} 
                 catch (InterruptedException e) {e.printStackTrace();} 
                     catch (ExecutionException e) {e.printStackTrace();} 
                         catch (TimeoutException e) {showRetryAlert();};
           }
       }

    private void showRetryAlert()
       {
        retrydialog = new AlertDialog.Builder(this).create();

        // The button dismisses the alert and calls Binding() again, which raises mTryTime.
        retrydialog.setButton("retry", new DialogInterface.OnClickListener()
           {
            @Override
            public void onClick(DialogInterface dialog, int which)
               {
                dialog.dismiss();
                APILoginFlow.this.Binding();
               }
           });

        String msg = ResourceIDHelper.getString("isg_connect_failed");
        retrydialog.setMessage(msg);
        // Not cancelable, so the alert can be left only through the retry button.
        retrydialog.setCancelable(false);
        retrydialog.show();
       }
    
    protected void dismissRetryAlert()
       {
        if (retrydialog != null && retrydialog.isShowing())
           {
            retrydialog.dismiss();
           }
        }


    // regGCM() 註冊GCM、送出裝置資訊至Server(async)
    private void regGCM() throws InterruptedException, ExecutionException, TimeoutException
       {
        // A stored registration ID is reused; Registar runs only when the stored ID is empty. The
        // push_id sent below is the value read here.
        ISGCMRegistration register = new ISGCMRegistration(this);
        mRegId = register.getRegistrationId(this);
        if ("".equals(mRegId))
           {
            register.Registar("YOUR_GCM_SENDER_ID");  //Google Cloud Messaging
           }
        
        // 送出裝置資訊至Server
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // regGCM() normally runs on the regInBack worker thread, so the request is built and
        // executed on the UI thread. This activity is both context and callback, so the reply
        // reaches done() or a subclass override.
        runOnUiThread(new Runnable()
           {
            @Override
            public void run()
               {
                new HttpReqTask(APILoginFlow.this, APILoginFlow.this)
                        .setUrl("deviceinfo.html")
                        .addPostData("platform", "Android")
                        .addPostData("push_id", mRegId)
                        .addPostData("phone_number", tm.getLine1Number()).execute();
               }
           });
       }

    @Override
    public void done(JSONObject result)
       {
        IsLog.i(TAG, "Device info");

        JsonValid valid = new JsonValid(result);
        // The progress dialog is closed before validity is checked, so every path leaves it
        // dismissed.
        dismissProgressDialog();
    	if (! valid.isValid())
    	   {
            IsLog.i(TAG,"json valid fail");
            String msgId = valid.getValue("msgId");
            String msg = valid.getValue("msg");
            
            // msgId "1511" finishes this activity and shows DialogMaintain on the Unity activity;
            // every other failure shows the retry alert. A valid reply does nothing here and is
            // left to subclass overrides.
            if ("1511".equals(msgId))
               {
                IsLog.i(TAG, "show maintain");
                finish();
                DialogMaintain.create(ISGame.mUnityActivity, msg).show();
               }
            else
               {
                IsLog.i(TAG, "show retry alert");
                showRetryAlert();
               }
    	    }
       }

    @Override
    public Activity getActivity()
       {
        return this;
       }

    @Override
    public void showProgressDialog()
       {
        // Replaces the static dialog with a new indeterminate one; dismissProgressDialog() closes
        // only the latest.
        mProcessDialog = ProgressDialog.show(this, "iSGame", ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);
       }

    @Override
    public void dismissProgressDialog()
       {
        if (mProcessDialog.isShowing())
           {
            mProcessDialog.dismiss();
           }
       }

    /** 取GG廣告ID */
    private void getAdvertisingId()
       {
        // Called on the regAdvertisingId thread because getAdvertisingIdInfo blocks and must not
        // run on the main thread. Each caught exception is only logged.
        AdvertisingIdClient.Info adInfo = null;
        try
           {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
           }
         catch (IOException e)
           {
            IsLog.i(TAG, "Unrecoverable error connecting to Google Play services");
            IsLog.i(TAG, "e.g. the old version of the service doesn't support getting AdvertisingId");
           }
         catch (GooglePlayServicesNotAvailableException e)
           {
            IsLog.i(TAG, "Google Play services is not available entirely.");
           }
         catch (IllegalStateException e)
           {
            IsLog.i(TAG, "IllegalStateException.");
           }
         catch (GooglePlayServicesRepairableException e)
           {
            IsLog.i(TAG, "GooglePlayServicesRepairableException.");
           }
        Constants.ADVERTISING_ID = adInfo.getId();
       }

    /** get MAC. */
    private void getMac()
       {
        WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // A null MAC address is stored as an empty string.
        Constants.MAC = (null != info.getMacAddress()) ? info.getMacAddress() : "";
        IsLog.i(TAG, "MAC: " + Constants.MAC);
       }

    /** get IMEI. */
    private void getIMEI()
       {
        TelephonyManager telephonemanage = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        Constants.IMEI = telephonemanage.getDeviceId();
        IsLog.i(TAG, "IMEI: " + Constants.IMEI);
       }

    /**
     * Callback for binding a guest account. A valid reply shows DialogBindingSuccess with the
     * returned username and closes the activity. An invalid reply shows the server error, and its
     * button ends the flow through finishWithLoginFilure(). The remaining methods delegate to the
     * outer activity so that HttpReqTask can drive its dialogs and read its intent.
     */
    protected class bindingCallback implements BindingMethod
       {
        @Override
        public void done(JSONObject result)
           {
            IsLog.i(TAG, "API Binding Flow Oauth Done");
            JsonValid valid = new JsonValid(result);
            if (valid.isValid())
               {
                DialogBindingSuccess.create(ISGame.mUnityActivity,"guest").show(true, valid.getValue("username"));
                APILoginFlow.this.finish();
               }
            else
               {
                // Here this is the callback, not the activity; the error dialog is given the
                // BindingMethod.
                AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(this, result);
                alertDialog.initDialog(new DialogInterface.OnClickListener()
                   {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                       {
                        dialog.dismiss();
                        APILoginFlow.this.finishWithLoginFilure();
                       }
                   });
               }
           }

        @Override
        public Activity getActivity()
           {
            return APILoginFlow.this;
           }

        @Override
        public void showProgressDialog()
           {
            APILoginFlow.this.showProgressDialog();
           }

        @Override
        public void dismissProgressDialog()
           {
            APILoginFlow.this.dismissProgressDialog();
           }

        @Override
        public Intent getIntent()
           {
            return APILoginFlow.this.getIntent();
           }
       }

    /**
     * Callback for login. A valid reply closes this activity and ISGame, then hands
     * HttpReqTask.getCode() to ISGame.mListener.getCodeCallback. An invalid reply is handled like
     * bindingCallback.
     */
    protected class codeCallback implements BindingMethod
       {
        @Override
        public void done(JSONObject result)
           {
            IsLog.i(TAG, "API Login Flow Oauth Done");
            JsonValid valid = new JsonValid(result);
            if (valid.isValid())
               {
                APILoginFlow.this.finish();
                ISGame.finish();

                ISGame.mListener.getCodeCallback(HttpReqTask.getCode());
               }
            else
               {
                AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(this, result);
                alertDialog.initDialog(new DialogInterface.OnClickListener()
                   {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                       {
                        dialog.dismiss();
                        APILoginFlow.this.finishWithLoginFilure();
                       }
                   });
               }
           }

        @Override
        public Activity getActivity()
           {
            return APILoginFlow.this;
           }

        @Override
        public void showProgressDialog()
           {
            APILoginFlow.this.showProgressDialog();
           }

        @Override
        public void dismissProgressDialog()
           {
            APILoginFlow.this.dismissProgressDialog();
           }

        @Override
        public Intent getIntent()
           {
            return APILoginFlow.this.getIntent();
           }
       }

    /**
     * Closes this activity and ISGame, then reports the fixed string "login_failure" through
     * getCodeCallback, the same method the success path uses, so the listener tells the two apart
     * by value.
     */
    protected void finishWithLoginFilure()
       {
        finish();
        ISGame.finish();
        ISGame.mListener.getCodeCallback("login_failure");
       }
    
    class regInBack extends Thread
       {
        @Override
        public void run()
           {
            IsLog.i(TAG, "regInBack Thread");
            super.run();
            try
               {
                // join() makes this worker wait until the advertising-ID attempt has finished
                // before regGCM() sends the device info.
                Thread _thread = new regAdvertisingId(); //getAdvertisingId
                _thread.start();
                _thread.join();

                regGCM();
               }
            catch (Exception e)
               {
                // Only failures from the join or from regGCM() reach here, because exceptions
                // inside the advertising-ID thread stay on that thread. The alert is posted to the
                // UI thread.
                e.printStackTrace();
                runOnUiThread(new Runnable()
                   {
                    @Override
                    public void run()
                       {
                        showRetryAlert();
                       }
                   });
               }
           }
       }

    class regAdvertisingId extends Thread
       {
        @Override
        public void run()
           {
            IsLog.i(TAG, "regAdvertisingId Thread");
            super.run();
            try
               {
                // Any exception is caught here, so the joining regInBack thread still goes on to
                // regGCM() when the ID lookup fails.
                getAdvertisingId(); //getAdvertisingId
               }
            catch (Exception e)
               {
                e.printStackTrace();
               }
           }
       }

   }
