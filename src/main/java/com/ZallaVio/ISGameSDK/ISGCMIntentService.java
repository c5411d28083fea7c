/*
 * Handles push messages forwarded by ISGCMBroadcastReceiver on IntentService's worker thread.
 * onHandleIntent classifies each message with GoogleCloudMessaging. Only a regular data message
 * with non-empty extras becomes a system notification, which sendNotification builds from the
 * bundle's message_content and the app's name and icons. Tapping the notification brings back the
 * activity returned by Define.UnityPlayerActivity() when there is one, otherwise the app's launch
 * activity. Each intent ends by releasing the receiver's wake lock.
 */
package com.ZallaVio.ISGameSDK;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class ISGCMIntentService extends IntentService{
	private static final String TAG = "ZallaVio_GoogldCloudIntentService";
	/**
	 * Every notification is posted with this one id, so a new message replaces the one still shown
	 * instead of stacking.
	 */
	private final int NOTIFICATION_ID = 1;
	private NotificationManager mNotiManager;
	
	public ISGCMIntentService(){
		super("ISGCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		try{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        String messageType = gcm.getMessageType(intent);

	        // Empty extras are ignored; send-error, deleted and unknown types are only logged.
	        if (!extras.isEmpty()) {
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	            	Log.d(TAG, "Send error: " + extras.toString());
	            } 
	            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	            	Log.d(TAG, "Delete messages on server: " + extras.toString());
	            } 
	            else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
	            	Log.d(TAG, "Received: " + extras.toString());
	            	sendNotification(extras);    
	            }
	            else{
	            	Log.d(TAG, "Else: " + extras.toString());
	            }
	        }
		}				
		catch(Exception e){
			Log.d(TAG, e.toString());
		}
		
		// Runs after the try/catch, on success and failure alike, so the wake lock taken by
		// startWakefulService is always released.
		ISGCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(Bundle bundle) {
		if(bundle != null){
			mNotiManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			
			Resources r = this.getResources();
		    // Looks up the host app's app_name string by name. If it is absent, getIdentifier
		    // gives 0 and getText throws; onHandleIntent catches that, and no notification is
		    // shown.
		    String appname = r.getText(r.getIdentifier("app_name", "string", getApplicationInfo().packageName)).toString();
		    
			mBuilder.setContentTitle(appname);
			mBuilder.setSmallIcon(AppActionBarIconId());
	        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),AppIconId()));

	        try{
	        	mBuilder.setDefaults(Notification.DEFAULT_ALL);
	        }
	        catch(Exception ex){
	        	mBuilder.setDefaults(Notification.DEFAULT_ALL);
	        }
	        
	        // Playing with styles
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message_content")));
			mBuilder.setContentText(bundle.getString("message_content"));

			//Set PendingIntent into Notification
			if(Define.UnityPlayerActivity() != null){
				Intent intent = new Intent(Define.UnityPlayerActivity(), Define.UnityPlayerActivity().getClass());

				// SINGLE_TOP reuses the activity if it is already on top instead of creating
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
				// the same target, so only the latest tap target stays valid.
				PendingIntent contentIntent = PendingIntent.getActivity(Define.UnityPlayerActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			}
			else{
				PackageManager pm = getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(getPackageName());

				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			}
			
			//send notification
			Notification noti = mBuilder.build();
			

			// Auto-cancel removes the notification once the user taps it.
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotiManager.notify(NOTIFICATION_ID, noti);
		}
	}
	
	private int AppIconId() {
		String pkgName = getPackageName();
		// Prefers a drawable named app_icon; getIdentifier returns 0 when there is none, and the
		// manifest icon is used instead.
		int resID = this.getResources().getIdentifier("app_icon", "drawable", pkgName);
		if(resID == 0){
			resID = getApplicationContext().getApplicationInfo().icon;
		}
		return resID;
	}
	private int AppActionBarIconId() {
		String pkgName = getPackageName();
		int resID = this.getResources().getIdentifier("actionbar_icon", "drawable", pkgName);
		// actionbar_icon is used as the small icon only from Lollipop on; older releases, or a
		// missing resource, fall back to AppIconId.
		if(resID == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			resID = AppIconId();
		}
		return resID;
	}
}
