/*
 * Google+ variant of the login flow. After a valid device-info reply, it reads the client ID from
 * manifest metadata and connects a GoogleApiClient with the Plus API. Failures that need sign-in
 * or Play services start resolution activities whose results return to onActivityResult, which
 * reconnects. onConnected then fetches an OAuth token on an AsyncTask and posts it, with the
 * client ID, to "guestbinding.html" for type "guest" or to "google_accessGuest.html" otherwise.
 * onStop clears the default account and disconnects.
 */
package com.ZallaVio.ISGameSDK;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import org.json.JSONObject;

public class APILoginFlowGoogle extends APILoginFlow implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
   {
    /**
     * Request codes tell resolution results apart in onActivityResult. The dialog ID below shares
     * the value 1, but it is a separate showDialog ID.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    private static final int REQUEST_CODE_TOKEN = 3;
    private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;

    private GoogleApiClient mGoogleApiClient;
    private final static String TAG = "API Login Flow Google";

    /**
     * Empty until done() reads the metadata; sent to the server as the app ID along with the
     * token.
     */
    private String app_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
       {
        IsLog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
       }

    @Override
    public void done(JSONObject result)
       {
        super.done(result);
        if (!new JsonValid(result).isValid()) return; // the maintenance notice or the retry alert shows instead
        dismissRetryAlert();

        app_id = getAppKey();

        // The client exists only after a valid reply, so it is null before then, which onStop
        // checks.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build()).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addOnConnectionFailedListener(this).addConnectionCallbacks(this).build();

        mGoogleApiClient.connect();
       }

    @Override
    protected void onStop()
       {
        IsLog.i(TAG, "onStop");
        dismissRetryAlert();
        dismissProgressDialog();

        // Clearing the default account needs a connected client; disconnect() runs whenever a
        // client exists.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
           {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
           }
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onStop();
       }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
       {
        IsLog.i(TAG, "onActivityResult");
        IsLog.i(TAG, "requestCode: " + requestCode);
        IsLog.i(TAG, "resultCode: " + resultCode);
        // All three codes share handling. On RESULT_OK, an idle client reconnects only for a
        // sign-in result, and a connected client fetches the token only for a token result; other
        // pairs do nothing. For example, after the account picker returns OK with the client idle,
        // connect() runs, and onConnected then calls getToken(). A canceled result ends the flow
        // as a login failure, and any other result is only logged.
        switch (requestCode)
           {
            case REQUEST_CODE_SIGN_IN:
            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
            case REQUEST_CODE_TOKEN:
                if (resultCode == RESULT_OK)
                   {
                    IsLog.i(TAG, "isConnected: " + mGoogleApiClient.isConnected());
                    IsLog.i(TAG, "isConnecting: " + mGoogleApiClient.isConnecting());

                    if ((!mGoogleApiClient.isConnected()) && (!mGoogleApiClient.isConnecting()))
                       {
                        if (requestCode == REQUEST_CODE_SIGN_IN)
                           {
                            mGoogleApiClient.connect();
                           }
                       }
                    else
                       {
                        if (mGoogleApiClient.isConnected())
                           {
                            if (requestCode == REQUEST_CODE_TOKEN)
                               {
                                getToken();
                               }
                           }
                       }
                   }
                else if (resultCode == RESULT_CANCELED)
                   {
                    Log.d("log", "canceled___R.string.signed_out_status");
                    finishWithLoginFilure();
                   }
                else
                   {
                    IsLog.i(TAG, "R.string.sign_in_error_status");
                    IsLog.i(TAG, "Error during resolving recoverable error.");
                   }
                break;

            default:
                IsLog.i(TAG, "result" + resultCode);
           }
       }

    public String getAppKey()
       {
        try
           {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields null rather than ""; only a failed package lookup returns "".
            return appInfo.metaData.getString("google_client_id");
           }
         catch (PackageManager.NameNotFoundException e)
           {
            IsLog.i(TAG, "google_client_id not set");
           }

        return "";
       }

    private void getToken()
       {
        IsLog.i(TAG, "getToken");

        // The token fetch blocks on the network, so it runs in doInBackground, and the result is
        // handled in onPostExecute on the UI thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
           {
            @Override
            protected String doInBackground(Void... params)
               {
                IsLog.i(TAG, "doInBackground");
                String token = null;

                Bundle appActivities = new Bundle();
                // GoogleAuthUtil takes "oauth2:" followed by space-separated scope URLs.
                String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
                IsLog.i(TAG, scopes);

                try
                   {
                    // The account name comes from the client, so this needs the connected client
                    // that onConnected provides.
                    token = GoogleAuthUtil.getToken(APILoginFlowGoogle.this, Plus.AccountApi.getAccountName(mGoogleApiClient), scopes, appActivities);
                   }
                 catch (IOException transientEx)
                   {
                    IsLog.i(TAG, "IO exception");
                   }
                 catch (UserRecoverableAuthException e)
                   {
                    IsLog.i(TAG, "UserRecoverableAuthException");
                   }
                 catch (GoogleAuthException authEx)
                   {
                    IsLog.i(TAG, "GoogleAuthException");
                    IsLog.i(TAG, authEx.getMessage());

                   }
                 catch (Exception e)
                   {
                    // Only the three auth-related types are absorbed and leave token null; any
                    // other exception escapes doInBackground unchecked.
                    throw new RuntimeException(e);
                   }
                return token;
               }

            @Override
            protected void onPostExecute(String token)
               {
                IsLog.i(TAG, "Access token retrieved:" + (token != null));
                // Only a non-null token dismisses the progress dialog and continues; a null token
                // is just logged.
                if (token != null)
                   {
                    IsLog.i(TAG, "G+ Login Complete, connect to iSGame...");
                    dismissProgressDialog();
                    IsLog.i(TAG, "AccessToken received");

                    // The "type" extra must be present, because equals() is called on it.
                    if (getIntent().getStringExtra("type").equals("guest"))
                       {
                        String uid = getIntent().getStringExtra("uid");
                        new HttpReqTask(APILoginFlowGoogle.this, new bindingCallback()).setUrl("guestbinding.html")
                                .addParty3rdParameters(token, app_id, uid).execute();
                       }
                    else
                       {
                        new HttpReqTask(APILoginFlowGoogle.this, new codeCallback()).setUrl("google_accessGuest.html").addParty3rdParameters(token, app_id).execute();
                       }

                   }
                else
                   {
                    IsLog.i(TAG, "check faild");
                   }
               }
           };
        task.execute();
       }

    @Override
    public void onConnectionFailed(ConnectionResult result)
       {
        Log.e(TAG, "onConnectionFailed: " + result.toString());
        Log.e(TAG, "onConnectionFailed error code:  " + result.getErrorCode());

        // Only SERVICE_MISSING and SIGN_IN_REQUIRED lead to action; other codes are only logged.
        int errorcode = result.getErrorCode();
        switch (errorcode)
           {
            case ConnectionResult.SERVICE_MISSING:
                MissingGoogleService(result);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                resolveSignInError(result);
                break;
            default:
                break;
           }
       }

    private void MissingGoogleService(ConnectionResult result)
       {
        // Nothing happens while a connection attempt is in progress. If Play services is
        // unavailable, the managed dialog built in onCreateDialog is shown; otherwise the failure
        // is resolved as a sign-in.
        if (!mGoogleApiClient.isConnecting())
           {
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            Log.d(TAG, "google service available: " + available);

            if (available != ConnectionResult.SUCCESS)
               {
                showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
               }
            else
               {
                Log.d("log", "R.string.signing_in_status");

                resolveSignInError(result);

               }
           }
       }

    private void resolveSignInError(ConnectionResult result)
       {
        // Results without a resolution are ignored. The resolution activity reports back to
        // onActivityResult under REQUEST_CODE_SIGN_IN.
        if (result.hasResolution())
           {
            try
               {
                result.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
               }
             catch (IntentSender.SendIntentException e)
               {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mGoogleApiClient.connect();
                IsLog.i(TAG, "Error sending the resolution Intent, connect() again.");
               }
           }
       }

    @Override
    protected Dialog onCreateDialog(int id)
       {
        Dialog dialog;

        switch (id)
           {
            case DIALOG_GET_GOOGLE_PLAY_SERVICES:
                // Availability is checked again when the dialog is built, and no dialog is made if
                // services are now available.
                int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (available == ConnectionResult.SUCCESS)
                   {
                    return null;
                   }

                // A recoverable error gets the Play services dialog, which reports under
                // REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES. It cannot be canceled, and any dismissal
                // ends the flow as a login failure.
                if (GooglePlayServicesUtil.isUserRecoverableError(available))
                   {
                    dialog = GooglePlayServicesUtil.getErrorDialog(available, this, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                       {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                           {
                            finishWithLoginFilure();
                           }
                       });

                   }
                else
                   {
                    // Unrecoverable errors get a cancelable alert, and closing it does not end the
                    // flow.
                    dialog = new AlertDialog.Builder(this).setMessage("R.string.plus_generic_error").setCancelable(true).create();
                   }

                break;
            default:
                dialog = super.onCreateDialog(id);
           }
        return dialog;
       }

    @Override
    public void onConnected(Bundle connectionHint)
       {
        // We've resolved any connection errors.  mGoogleApiClient can be used to
        // access Google APIs on behalf of the user.
        Log.e(TAG, "onConnected");
        // Each successful connect, including one after a resolution or a suspension, starts a new
        // token fetch and server request.
        getToken();
       }

    @Override
    public void onConnectionSuspended(int cause)
       {
        // The connection has been interrupted; reconnect.
        Log.e(TAG, "onConnectionSuspended");
        // A successful reconnect calls onConnected again, which runs getToken() once more.
        mGoogleApiClient.connect();
       }

   }
