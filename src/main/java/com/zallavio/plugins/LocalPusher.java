/*
 * Turns a scheduled service intent into a status-bar notification. Each intent runs through
 * onHandleIntent on the IntentService worker thread. handleCommand picks the text from the "msg"
 * extra, and createNotification builds and posts the notification through the NotificationManager
 * fetched in onCreate, which the service lifecycle runs before any intent is handled.
 */
package com.zallavio.plugins;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.Tellera.deadorlove.R;

public class LocalPusher extends IntentService {
	NotificationManager mNM;
	private static String LOG_TAG = LocalPusher.class.getName();

	public LocalPusher() {
		super("LocalPusher");
	}

	/**
	 * Every notification is posted under this one id, so a newer message replaces the one still
	 * shown rather than stacking.
	 */
	public final static int NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private void handleCommand(Intent intent) {

		// A null intent, or one without "msg", still yields a notification, carrying the fixed
		// fallback text instead.
		if (intent != null && intent.hasExtra("msg")) {
			String msg = intent.getStringExtra("msg");
			createNotification(msg);
		} else {
			createNotification("內文錯誤");
		}

	}

	private void createNotification(String message) {
		// Tapping the notification opens the launcher activity returned for this package.
		Intent mIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		
		
		PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, mIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.icon);
		// Blue light, 1000 ms on and 300 ms off, where the device supports it.
		mBuilder.setLights(Color.BLUE, 1000, 300);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		
		NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(message);
		mBuilder.setStyle(style);

		// Stays null if the package lookup fails, leaving the notification without a title and
		// making the ticker start with "null:".
		String app_title = null;

		try {
			PackageManager pm = this.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);
			app_title = info.loadLabel(pm).toString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mBuilder.setContentTitle(app_title);
		mBuilder.setTicker(app_title+":"+message);
		mBuilder.setContentText(message);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentIntent(contentIntent);

		Notification buildedNotify = mBuilder.build();

		mNM.notify(NOTIFICATION_ID, buildedNotify);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "onHandleIntent");
		handleCommand(intent);
	}

}
