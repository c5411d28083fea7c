/*
 * Runs the game's startup checks against a remote server and schedules local push alarms from its
 * reply. Plugins returns one shared instance and stores the latest Activity in a static field that
 * every dialog, request and preference call reads, so it must be called first. fetchDefaultDomain
 * fetches the version-check JSON off the UI thread. Back on the UI thread it saves the returned
 * domain, shows update or maintenance dialogs, and always goes on to startRegisterLocalPush, whose
 * request URL is built from that saved domain. Each push entry becomes an RTC_WAKEUP alarm that
 * starts LocalPusher with the entry's message.
 */
package com.zallavio.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsMain {

	/**
	 * Taken from the Activity passed when the instance is first built; later Plugins calls change
	 * curActivity but not this.
	 */
	private static AlarmManager alarmMgr;

	/**
	 * Builds the instance on the first call only, but every call rebinds curActivity, so dialogs
	 * and requests use the most recently passed Activity.
	 */
	public static PluginsMain Plugins(Activity activity) {
		if (instance == null) {
			instance = new PluginsMain(activity);
		}
		curActivity = activity;

		return instance;
	}

	public void fetchDefaultDomain() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {

					return getDefaultDomain();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// Any failure returns "{}", which has no "valid" key, so getBoolean throws in
				// onPostExecute, the catch skips all dialogs, and the push list is still
				// requested.
				return "{}";
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject obj = new JSONObject(result);

					boolean valid = obj.getBoolean("valid");

					if (valid) {
						saveDomain(obj.getString("domain"));

						String update_url = obj.getString("update_url");
						String maintenance = obj.getString("maintenance");

						// org.json's getString turns a JSON null into the text "null", so that
						// text means no update link was sent.
						if (!update_url.equals("null")) {
							showUpdateAlert(true, update_url);
						}
						
						if (maintenance.equals("1"))
						{
							showMaintanceAlert();
						}
						

					} else {
						obj.getString("msg");

						// A reply marked invalid shows the update dialog with the store as target,
						// since isBrowser is false.
						showUpdateAlert(false, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after the try, so push alarms are requested whether or not the version
				// check succeeded, and after saveDomain when it did.
				startRegisterLocalPush();
			}
		};

		task.execute();
	}

	private static void launchBrowser(String update_url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		Uri uri = Uri.parse(update_url); // missing 'http://' will cause
											// crashed
		intent.setData(uri);
		curActivity.startActivity(intent);
	}
	
	private static void launchGLStore()
	{
        String appPackageName = curActivity.getPackageName(); // getPackageName() from Context or Activity object
		try {
		    // Opens the store app through a market: URI; if no activity handles that, the same
		    // package page is opened over https instead.
		    curActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			curActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	private void startRegisterLocalPush() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {

					return getLocalPushList();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				return "{}";
			}

			@Override
			protected void onPostExecute(String result) {
				try {

					JSONObject obj = new JSONObject(result);

					boolean valid = obj.getBoolean("valid");

					if (valid) {
						
						JSONArray pushdata = obj.getJSONArray("pushdata");
						
						// Entry i gets request code LOCAL_PUSH_REQUEST_CODE + i, so three entries
						// get 1, 2 and 3. With FLAG_UPDATE_CURRENT, a later fetch replaces the
						// alarms at those positions, and entries beyond the new count stay
						// scheduled.
						for (int i = 0 ; i < pushdata.length() ; i++)
						{
							JSONObject o = pushdata.getJSONObject(i);
							
							setAlarm(o, LOCAL_PUSH_REQUEST_CODE + i);
							
						}
						

					} else {
						obj.getString("msg");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		task.execute();
	}

	private String getDefaultDomain() throws ClientProtocolException, IOException, JSONException, PackageManager.NameNotFoundException {

		PackageInfo pInfo = curActivity.getPackageManager().getPackageInfo(curActivity.getPackageName(), 0);
		String version = pInfo.versionName;

		String url = defaultDomainCheckURL + "?v=" + version + "&p=android";

		URL cUrl = new URL(url);
		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");

		con.getInputStream();

		int status = con.getResponseCode();

		InputStream in;

		// From 400 up the body comes from the error stream; any status other than 200 closes it
		// and ends in an IOException carrying the code.
		if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
			in = con.getErrorStream();
		else
			in = con.getInputStream();

		if (status != HttpURLConnection.HTTP_OK) {
			in.close();
			throw new IOException("HTTP Status : " + status);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int readed;

		// Copies the body one byte at a time until end of stream, then decodes the whole buffer as
		// UTF-8.
		while ((readed = in.read()) != -1) {
			out.write(readed);
		}

		byte[] buf = out.toByteArray();

		in.close();
		out.close();

		return new String(buf, "UTF-8");
	}

	private String getLocalPushList() throws ClientProtocolException, IOException, JSONException, PackageManager.NameNotFoundException {

		PackageInfo pInfo = curActivity.getPackageManager().getPackageInfo(curActivity.getPackageName(), 0);
		String version = pInfo.versionName;

		// Plain concatenation: the saved or default domain must end with a slash, as the default
		// does, because localPushListUrl has none.
		String url = getDomain() + localPushListUrl + "?v=" + version + "&p=android";

		URL cUrl = new URL(url);
		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");

		con.getInputStream();

		int status = con.getResponseCode();

		InputStream in;

		if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
			in = con.getErrorStream();
		else
			in = con.getInputStream();

		if (status != HttpURLConnection.HTTP_OK) {
			in.close();
			throw new IOException("HTTP Status : " + status);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int readed;

		while ((readed = in.read()) != -1) {
			out.write(readed);
		}

		byte[] buf = out.toByteArray();

		in.close();
		out.close();

		return new String(buf, "UTF-8");
	}

	/**
	 * commit writes synchronously; getDomain reads the same key from the same private preferences
	 * file.
	 */
	private void saveDomain(String domain) {
		SharedPreferences sp = curActivity.getSharedPreferences(PLUGINFILENAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("domain", domain);
		edit.commit();
	}

	/**
	 * Falls back to a built-in domain until saveDomain has stored one from a valid version check.
	 */
	public static String getDomain() {
		SharedPreferences sp = curActivity.getSharedPreferences(PLUGINFILENAME, Activity.MODE_PRIVATE);
		return sp.getString("domain", "http://game-server.example/");
	}

	private PluginsMain(Activity activity) {
		
		PluginsMain.curActivity = activity;
		
		alarmMgr = (AlarmManager)curActivity.getSystemService(Context.ALARM_SERVICE);
	}

	// "date" is yyyyMMdd and "datetime" is HHmm
	private void setAlarm(JSONObject dateObject, int requestCode)
	{
		try {
		
			
			String datetime = dateObject.getString("datetime");
			String message = dateObject.getString("message");
			String date = dateObject.getString("date");
			
			Intent lpIntent = new Intent();
			
			lpIntent.setClass(curActivity.getApplicationContext(), LocalPusher.class);
			
			lpIntent.putExtra("msg", message);
		
			// These service intents differ only in their extras, which PendingIntent matching
			// ignores, so the request code alone keeps each entry's alarm separate.
			PendingIntent alarmIntent = PendingIntent.getService(curActivity, requestCode, lpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Fixed offsets split the strings: month "03" becomes Calendar.MONTH 2 because
			// Calendar months start at 0, and datetime "0930" gives hour 9, minute 30.
			String y = date.substring(0, 4);
			String month = date.substring(4,6);
			String d = date.substring(6);
			
			String h = datetime.substring(0, 2);
			String m = datetime.substring(2);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.YEAR, Integer.parseInt(y));
			calendar.set(Calendar.MONTH, Integer.parseInt(month)-1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h));
			calendar.set(Calendar.MINUTE, Integer.parseInt(m));
			calendar.set(Calendar.SECOND, 0);
			
			// A time already past makes the alarm fire right away, as AlarmManager does for past
			// RTC times.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void showMaintanceAlert()
	{
		// The dialog is not cancelable, so the only way out is the button that opens the news page
		// through emiq_mujin.mIsGame.
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(curActivity);
		MyAlertDialog.setTitle("遊戲伺服器維護中");
		MyAlertDialog.setMessage("狂愛無人島遊戲伺服器正在維護中，\n請稍候再進行遊戲，\n本次維護相關資訊請見公告頁面。");
		
		MyAlertDialog.setPositiveButton("前往公告",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						emiq_mujin.mIsGame.showPageNews();
					}
				}).setCancelable(false);

		MyAlertDialog.show();
	}
	
	public static void showUpdateAlert(final boolean isBrowser, final String url) {
		
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(curActivity);
		MyAlertDialog.setTitle("發現新版本");
		MyAlertDialog.setMessage(" 狂愛無人島新版本發佈囉，\n趕快升級體驗更多貼心功能吧！");
		
			MyAlertDialog.setPositiveButton("立即更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// isBrowser true opens url in a browser, and false opens the store listing
						// of this package.
						if (isBrowser)
						{
							launchBrowser(url);
						}
						else
						{
							launchGLStore();
						}
					}
				}).setCancelable(false);

		MyAlertDialog.show();
	}
	
	public static void showGameCloseAlert()
	{
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(curActivity);
		
		MyAlertDialog.setTitle("帳號自動登出通知");
		MyAlertDialog.setMessage("您的帳號已被其他裝置登入，\n若非您本人操作登入該裝置，\n請盡速與遊戲客服人員聯繫");
		
		MyAlertDialog.setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes the activity and clears both statics, so the next Plugins call
						// builds a fresh instance and fetches a new AlarmManager.
						curActivity.finish();
						instance = null;
						curActivity = null;
					}
				}).setCancelable(false);

		MyAlertDialog.show();
	}
	
	private static PluginsMain instance = null;
	private static Activity curActivity = null;
	
	/**
	 * Absolute endpoint for the version check, while localPushListUrl is relative to the saved
	 * domain.
	 */
	private static final String defaultDomainCheckURL = "https://game-server.example/html/apps/cgi/game_version_check.php";
	private static final String localPushListUrl = "html/apps/cgi/game_push_check.php";
	private static final int LOCAL_PUSH_REQUEST_CODE = 1;
	
	public final static String PLUGINFILENAME = "com_zallavio_plugins";
	
}
