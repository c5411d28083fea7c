/*
 * Obtains a GCM registration ID for the app and caches it in private SharedPreferences, tagged
 * with the app's versionCode. Registar checks that GCM initialised, that a callback name and the
 * sender ID are set, and that Google Play Services is available. It then either reuses the cached
 * ID or calls registerInBackground. The background task registers with GCM, stores the new ID with
 * the current version and, on the UI thread, may launch BindingMethodBackground. m_sRegID is
 * shared between the caller's thread and that worker thread, and returnRegistrationResult exposes
 * it.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

class ISGCMRegistration {
	private final static String TAG = "ZallaVio_GoogldCloudRegistration";
	/**
	 * Registar goes on when at least one of these two names is non-empty; returnRegistrationResult
	 * returns "" only when both are empty.
	 */
	public String sUnityCallBackObjectName = "xxx";
	public String sFnOnFinishRegName = "yyy";
	private String m_sRegID = ""; 
	
	private final static String PROPERTY_REG_ID = "IS_Registration_ID";
	private final static String PROPERTY_APP_VERSION = "IS_AppVersion";
	
	
	private GoogleCloudMessaging gcm = null;
	private Activity context;
	
	/**
	 * False when GoogleCloudMessaging.getInstance threw; Registar then does nothing, not even log.
	 */
	private boolean bSystemAviable = false;
	
	public ISGCMRegistration(Activity activity){
		context = activity;
		
		try{
			gcm = GoogleCloudMessaging.getInstance(context);
			bSystemAviable = true;
		}
		catch(Exception ex){
			Log.d(TAG, ex.toString());
			bSystemAviable = false;
		}
	}
	
	public void Registar(String sSenderID){
		if(bSystemAviable){
			if(sUnityCallBackObjectName.length() > 0 || sFnOnFinishRegName.length() > 0){
				Log.d(TAG,"Sender Id: " + sSenderID);
				// An empty sender ID is only logged; a null one throws NullPointerException.
				if(sSenderID.length() > 0){
					//確認玩家有無裝Google Play Serivce
					if(checkPlayServices())
					{
						Log.d(TAG,"Sender Id: " + sSenderID);
					
						//本地端是否已註冊Google Cloud Message
						m_sRegID = getRegistrationId(context);
						// Empty means never registered, or the app version changed since the last
						// save, so a fresh registration is requested.
						if(m_sRegID.length() == 0){
							Log.d(TAG,"save reg id is empty.");
							registerInBackground(sSenderID);
						}
						else{
							returnRegistrationResult();
						}
					}
					else{
						Log.d(TAG, "No vaild Google Play Services APK found.");
					}
				}
				else{
					Log.d(TAG, "Sender ID is Empty");
				}
			}
			else{
				Log.d(TAG, "Unity Object or CallBack Funtion does not assigned.");
			}
		}
	}
	
	private boolean checkPlayServices() {
	    boolean bResult = false;
		try{
			// Checks against Define.UnityPlayerActivity() rather than the stored context; any
			// exception is logged with its stack trace and leaves the result false.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Define.UnityPlayerActivity());
		    Log.d(TAG,"Result: " + resultCode);
		    // Only SUCCESS returns true. A user-recoverable error returns false without logging;
		    // an unrecoverable one also logs.
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		        	Log.d(TAG, "This Device is not supported with Google Play Services.");
		        }
		    }
		    else{
		    	bResult = true;
		    }
		}
		catch(Exception ex){
			Log.d(TAG, ex.toString());
			for(StackTraceElement ste : ex.getStackTrace())
				Log.d(TAG, ste.toString());
		}
	    return bResult;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	    	Log.d(TAG, "Registration is not found");
	    	registrationId = "";
	    }
	    else{
		    // Check if app was updated; if so, it must clear the registration ID
		    // since the existing regID is not guaranteed to work with the new
		    // app version.
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    // A stored ID saved under another versionCode is discarded, e.g. saved at 7 and now
		    // running 8 returns "". The MIN_VALUE default makes an ID with no stored version count
		    // as stale.
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
		    	Log.d(TAG, "App version is changed.");
		    	registrationId = "";
		    }
	    }
	    return registrationId;
	}
	
	private void registerInBackground(final String sSenderID) {
		Log.d(TAG, "Start Registration in Background");
		if(gcm != null){
			try{
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						Log.d(TAG, " run start!");
				    	try{
				    		// register blocks on the network, so it runs in doInBackground. On
				    		// failure m_sRegID keeps its previous value and nothing is stored.
				    		m_sRegID = gcm.register(sSenderID);
							Log.d(TAG, " Registration is finished: " + m_sRegID);
				    							    		
				    		returnRegistrationResult();
				    		
				    		// Persisted only after a successful register call, together with the
				    		// current versionCode.
				    		storeRegistrationId(context);
				    	}
				    	catch(Exception ex){
				    		StackTraceElement Stack[] = ex.getStackTrace();
				    		for(StackTraceElement e : Stack){
				    			Log.i(TAG, e.toString());
				    		}
				    		Log.d(TAG, ex.toString());
				    	}
						return sSenderID;
					}
					@Override
					protected void onPostExecute(Object obj) {
						if (!(context instanceof BindingMethodBackground)) return; // API mode has no login screens to run again
						Intent _intent = new Intent();

						// Starts the activity by class name from ISGame.mCurActivity, not from the
						// stored context.
						_intent.setClassName(ISGame.mCurActivity, "com.ZallaVio.ISGameSDK.BindingMethodBackground");
						ISGame.mCurActivity.startActivity(_intent);
					}
				}.execute(null, null, null);
			}
			catch(Exception ex){
				Log.d(TAG, ex.toString());
			}
		}
		else{
			Log.d(TAG, "registerInBackground(): gcm is null");
		}
	}

	/**
	 * Returns the ID currently held, which stays empty until a cached or newly registered one has
	 * been set.
	 */
	public String returnRegistrationResult(){
		//Return Registration ID to Unity
		if(sUnityCallBackObjectName.length() <= 0 && sFnOnFinishRegName.length() <= 0){
			return "";
		}
		else{
			return m_sRegID;
		}
	}
	
	/**
	* Stores the registration ID and the app versionCode in the application's
	* {@code SharedPreferences}.
	*
	* @param context application's context.
	*/
	private void storeRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.d(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, m_sRegID);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously; here it runs on the AsyncTask worker thread.
	    editor.commit();
	}
	
	private int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (Exception e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    // The preference file is named after this class, separate from the default preferences
	    // that HttpReqTask uses.
	    return context.getSharedPreferences(ISGCMRegistration.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
