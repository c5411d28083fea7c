/*
 * Maintains a player session (status, guid, uid, push flag, binding id and relogin key) for
 * JavaScript calls that Cordova routes through execute. The session lives in instance fields that
 * are copied to and from PrefManager. While status is 0, the "start" action hands off to the SDK
 * login. The SDK answers through getCodeCallback, which runs validateCode; that calls createuid,
 * which fetches a guid and uid from the session endpoint, saves them and completes the callback
 * kept in cContext. Other actions read or reset stored values, switch push permission, send the
 * push registration id, run an account transfer and change the WebView user agent. Network work
 * runs in AsyncTasks that also write the shared fields.
 */
package jp.cyribex.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ZallaVio.ISGameSDK.ISGameListener;
import com.zallavio.plugins.PluginsMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.cyribex.mujin.sb.emiq_mujin;
import jp.cyribex.pluginUtils.PrefManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the plugin target and the SDK listener; of the listener callbacks, only
 * getCodeCallback does any work.
 */
public class SessionCtrl extends CordovaPlugin  implements  ISGameListener{
	public static final String LOG_TAG = "SessionCtrl";

	/**
	 * Static, and overwritten with PluginsMain.getDomain() on every execute call, so later
	 * requests built from it use the most recent domain.
	 */
	public static String Domain = "http://game-server.example/";

	/**
	 * The login code is appended to this path as is, without URL encoding.
	 */
	public static final String codeCheck_REST = "html/apps/cgi/isgame_login_check.php?code=";
	public static final String sess_REST = "html/apps/cgi/setSession.php";
	public static final String gcmUrl_REST = "html/apps/cgi/setGcm.php";

	public static final String ERROR_MESSAGE_CONNECTION = "網路的連接中斷了，請檢查一下網路的狀況。";

	private String guid = null;
	private String uid = null;
	private String uid_binding=null;
	private String reloginKey =null;
	/**
	 * Zero makes execute reload the stored values. "start" logs in only at 0 and answers directly
	 * at 1.
	 */
	private int status = 0; // 0:未初期化 1:新規(ＧＵＩＤ:0)
	private int push_able = 0;
	

	/**
	 * Holds the "start" callback until the login chain (getCodeCallback, validateCode, createuid)
	 * can answer it.
	 */
	CallbackContext cContext = null;
	
	/**
	 * Session endpoint, rebuilt on each execute; createuid passes it to newGUIDFromServer.
	 */
	String url = null;
	

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}
	/**
	 * Builds a dialog that cannot be cancelled; its single button sends the given WebView back to
	 * the bundled top page.
	 */
	public static void showNetAlert(final WebView view){
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(view.getContext());
		MyAlertDialog.setTitle("連線發生錯誤");
		MyAlertDialog.setMessage("請在訊號良好的地方，再試一次");
		MyAlertDialog.setPositiveButton("回到主頁", 
			new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){   
					//切换页面
					view.loadUrl("file:///android_asset/www/top.html");
				}
			}
		).setCancelable(false);
		MyAlertDialog.show();
	}

	/**
	 * オンライン状態の確認
	 *
	 * @return
	 */
	public boolean isNetworkOnline() {
		// Checks the mobile connection first and Wi-Fi second; other transports leave the result
		// false.
		boolean status=false;
		try{
			ConnectivityManager cm =(ConnectivityManager)this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status= true;
			}else {
				netInfo= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
  			if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
  			  status= true;
  			}
  		 }catch(Exception e){
  			  // Any failure while querying the connectivity service counts as offline.
  			  e.printStackTrace();  
  			  return false;
  			}
  			 return status;
		}



	/**
	 * Executes the request.
	 *
	 * This method is called from the WebView thread. To do a non-trivial amount of work, use:
	 *     cordova.getThreadPool().execute(runnable);
	 *
	 * To run on the UI thread, use:
	 *     cordova.getActivity().runOnUiThread(runnable);
	 *
	 * @param action          The action to execute.
	 * @param args            The exec() arguments.
	 * @param callbackContext The callback context used when calling back into JavaScript.
	 * @return                Whether the action was valid.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Refreshed on every call, so every action below sees the current domain.
		Domain = PluginsMain.getDomain();
		url = Domain + sess_REST;

		// The first call after startup, or any call after a reset to status 0, loads the stored
		// session into the fields before the action runs.
		if(status == 0){
			loadPrefs();
		}
		if (action.equals("start")) {
			Log.i(LOG_TAG, "start");		
			url = PluginsMain.getDomain() + sess_REST;
			if(status==0){
				// startLoginでsessionを決める。
				
				if( isNetworkOnline() ){
					
					
					// Saved before the login starts because the result arrives later through
					// getCodeCallback, not in this call.
					this.cContext = callbackContext;
					// The listener must be registered before startLogin so the code callback
					// reaches this instance. On a first run reloginKey can still be null.
					emiq_mujin.mIsGame.setListener(this);
					emiq_mujin.mIsGame.startLogin(this.reloginKey);
				} else {
					callbackContext.error(ERROR_MESSAGE_CONNECTION);
				}
			}else if(  status == 1 ){
				// Reply layout is [status, guid, uid, push_able, 0]; the trailing 0 contrasts with
				// the 1 that createuid sends when it has just fetched a guid.
				JSONArray rarr = new JSONArray();
				rarr.put(status);
				rarr.put(guid);
				rarr.put(uid);
				rarr.put(push_able);
				rarr.put(0);
				// A stored session is not enough on its own: when offline, the caller still gets
				// the connection error.
				if( isNetworkOnline() ){
					callbackContext.success(rarr);
				} else {
					callbackContext.error(ERROR_MESSAGE_CONNECTION);
				}
			}
		}else if( action.equals("toast")){
			String message = args.getString(0);
			// The JavaScript side can pass "1" as a shorthand for the standard connection error
			// text.
			if (message.equals("1")) message =ERROR_MESSAGE_CONNECTION;
			Toast.makeText( this.cordova.getActivity().getApplicationContext(), message,Toast.LENGTH_SHORT).show();
			JSONArray rarr = new JSONArray();
			callbackContext.success(rarr);
		}else if( action.equals("get_prefs")){
				Log.i(LOG_TAG, "get_prefs");

				// Seven entries: status, guid, uid, push flag, a fixed placeholder string, binding
				// id and the session url.
				JSONArray rarr = new JSONArray();
				rarr.put(status);
				rarr.put(guid);
				rarr.put(uid);
				rarr.put(push_able);
				rarr.put("dummy");
				rarr.put(uid_binding);
				rarr.put(url);
				callbackContext.success(rarr);

		}else if(action.equals("getAllPrefs")){
			Log.i(LOG_TAG, "getAllPrefs");

			// Same first four entries as get_prefs, followed by the push registration status and
			// id kept by PrefManager.
			PrefManager prefs = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			rarr.put(prefs.getReg_status());
			rarr.put(prefs.getReg_id());
			callbackContext.success(rarr);
		}else if(action.equals("push_ok")){
			// savePrefs persists every user field, not only the push flag.
			push_able = 1;
			savePrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			callbackContext.success(rarr);
		}else if(action.equals("push_ng")){
			push_able = 0;
			savePrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			callbackContext.success(rarr);
		}else if( action.equals("clear")){
			PrefManager prefs = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
			// Reloading after the clear puts the fields back in step with the emptied store; the
			// reply reports the status read back.
			prefs.clearPrefs(this.cordova.getActivity().getApplicationContext());
			loadPrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put("clear!");
			callbackContext.success(rarr);
		} else if (action.equals("get_version")){
			// If the package lookup fails, the reply is [null, 0].
			int versionCode = 0;
			String versionName = null;
			PackageManager pm = this.cordova.getActivity().getApplicationContext().getPackageManager();
			try {
			    PackageInfo info = pm.getPackageInfo(this.cordova.getActivity().getApplicationContext().getPackageName(),0);
			    versionName = info.versionName;
			    versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			}
			JSONArray rarr = new JSONArray();
			rarr.put(versionName);
			rarr.put(versionCode);
			callbackContext.success(rarr);
		} else if (action.equals("getBaseUrl")) {
			JSONArray rarr = new JSONArray();
			rarr.put("file:///android_asset/www/");

			callbackContext.success(rarr);
		} else if (action.equals("registerGcm")){
			final Context ctx = this.cordova.getActivity().getApplicationContext();
			final PrefManager prefs = PrefManager.getInstance(ctx);
			// Without a session there is no guid to register, so the call succeeds with an empty
			// array and sends nothing.
			if(status == 0){
				JSONArray rarr = new JSONArray();
				callbackContext.success(rarr);
				return true;
			}
			// Registration status 1 means the id still has to be sent. Success sets it to 2. After
			// an IOException it stays 1, so a later call tries again, and onPostExecute still
			// reports success either way.
			if(prefs.getReg_status() == 1){
				final String gcmUrl = Domain + gcmUrl_REST;
				new AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... voids) {
						try {
							// Values come from PrefManager, not from the instance fields, so they
							// must already have been saved.
							putGCM2Server(gcmUrl, prefs.getGuid(), prefs.getReg_id(), prefs.getPush_able());
							prefs.setReg_status(2);
							prefs.saveGCMPrefs(ctx);
						} catch (IOException e) {
							LOG.e(LOG_TAG, "registerGcm.doInBackGround", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						JSONArray rarr = new JSONArray();
						callbackContext.success(rarr);
					}
				}.execute(null,null,null);
			}else{
				JSONArray rarr = new JSONArray();
				callbackContext.success(rarr);
			}
		}
		else if (action.equals("transfer") || action.equals("getTransferData") ){
			// The two actions share one request; only "transfer" adds m_change_exec=1.
			final boolean isGetData = action.equals("getTransferData");
			// Expected arguments: endpoint url, transfer id, transfer password.
			final String setSession_url = args.getString(0);
			final String m_change_id = args.getString(1);
			final String m_change_pwd = args.getString(2);
			final Context ctx = this.cordova.getActivity().getApplicationContext();
			final PrefManager prefs = PrefManager.getInstance(ctx);
			new AsyncTask<Void,Void,Void>(){
				JSONObject entry = null;
				boolean on_error = false;
				@Override
				protected Void doInBackground(Void... voids) {
					on_error = false;
					try {
						entry = transferData(setSession_url, m_change_id, m_change_pwd, isGetData);
						// On result 1, transferData has already copied the new session into the
						// fields. Setting registration status 1 makes the next registerGcm send
						// the id again for the new guid.
						if(entry.getInt("result") == 1){
							savePrefs();
							prefs.setReg_status(1);
							prefs.saveGCMPrefs(ctx);
						}
					} catch (IOException e) {
						on_error = true;
						LOG.e(LOG_TAG, "transferData.doInBackGround", e);
					} catch (JSONException e){
						on_error = true;
						LOG.e(LOG_TAG, "transferData.doInBackGround", e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// A network or parse failure shows a toast and rejects the call with an empty
					// message.
					if(on_error){
						 Toast.makeText(ctx,
								 ERROR_MESSAGE_CONNECTION, Toast.LENGTH_SHORT).show();
						 callbackContext.error("");
					}else{
						try{
						// Logging only; a missing result is ignored here and handled below.
						LOG.i("EMIQ-TEST", Integer.toString(entry.getInt("result")));
						}catch(Exception ex){						
						}
						try{						
							// Result 1 replies [1, stored guid]; result 10 replies with account
							// details (surname, name, nickname, scenario title and number); any
							// other result replies [result, stored guid].
							if( entry.getInt("result") == 1){
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(prefs.getGuid());
								callbackContext.success(rarr);
							}else if( entry.getInt("result") == 10 ){
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(entry.getString("surname"));
								rarr.put(entry.getString("name"));
								rarr.put(entry.getString("nickname"));
								rarr.put(entry.getString("scenario_title"));
								rarr.put(entry.getInt("scenario_no"));
								callbackContext.success(rarr);
							}else{
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(prefs.getGuid());
								callbackContext.success(rarr);
								
							}
						} catch (JSONException e) {
							LOG.e(LOG_TAG, "transferData.onPostExecute", e);
						}
					}
				}
			}.execute();
		}
		else if (action.equals("setUserAgentSuffix")){
			final String suffix = args.getString(0);
			// When PrefManager.setUserAgentSuffix returns false, the suffix is appended straight
			// to the current user agent. A repeated call appends again: "UA" with suffix "X"
			// becomes "UAX", then "UAXX".
			if(!PrefManager.setUserAgentSuffix(suffix)){
				WebSettings sets = this.webView.getSettings();
				String defaultUserAgent = sets.getUserAgentString();
				sets.setUserAgentString(defaultUserAgent+suffix);
			}
			JSONArray rarr = new JSONArray();
			callbackContext.success(rarr);
		}
		else if (action.equals("donewspager")){
            // Delegates to PluginsMain; no result is sent through the callback.
            PluginsMain.showMaintanceAlert();
		}
        else if (action.equals("clearuser")){
            Log.d("EMIQ MUJIN","clearuser");
            // Registers the listener, logs out of both SDK accounts, wipes the stored prefs and
            // reloads the now empty values into the fields.
            emiq_mujin.mIsGame.setListener(this);
            emiq_mujin.mIsGame.FB_logout();
            emiq_mujin.mIsGame.GoogleP_logout();
            PrefManager.getInstance( cordova.getActivity() ).clearPrefs(cordova.getActivity());
            loadPrefs();
		}
        else if (action.equals("closegame")){
            PluginsMain.showGameCloseAlert();
        }
		else {
			return false;
		}

		return true;
	}

	/**
	 * Copies the six persisted session values into the fields; savePrefs writes the same six back.
	 */
	private final void loadPrefs(){
		PrefManager prefMan = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
		this.status = prefMan.getStatus();
		this.guid   = prefMan.getGuid();
		this.uid    = prefMan.getUid();
		this.uid_binding = prefMan.getUid_binding();
		this.reloginKey  = prefMan.getReloginKey();
		this.push_able = prefMan.getPush_able();
	}
	/**
	 * Each setter stages a value and saveUserPrefs stores them together.
	 */
	private final void savePrefs(){
		PrefManager prefMan = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
		prefMan.setStatus(this.status);
		prefMan.setPush_able(this.push_able);
		prefMan.setGuid(this.guid);
		prefMan.setUid(this.uid);

		prefMan.setUid_binding(this.uid_binding);
		prefMan.setReloginKey(this.reloginKey);
		prefMan.saveUserPrefs(this.cordova.getActivity().getApplicationContext());
	}
	private final void putGCM2Server(String url, String guid, String reg_id, int push_able) throws IOException{
		// guid and reg_id go into the query unencoded.
		String pUrl = url+"?guid="+guid+"&push_able="+push_able+"&reg_id="+reg_id;
		URL cUrl = new URL(pUrl);
		HttpURLConnection con = (HttpURLConnection)cUrl.openConnection();
		con.setConnectTimeout(20000);
		con.setRequestMethod("GET");
					
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);
		con.connect();

		// Only the status code matters; the response body is never read.
		int status = con.getResponseCode();
		con.disconnect();
		if( status!=HttpURLConnection.HTTP_OK ){
			throw new IOException("HTTP Status : "+status);
		}
	}
	private final JSONObject transferData(String url, String m_change_id, String m_change_pwd, boolean getData) throws IOException, JSONException{
		// URL encoding keeps special characters intact: an id of "a b" is sent as "a+b".
		String pUrl = url+"?m_change_id="+URLEncoder.encode(m_change_id, "UTF-8")+"&pwd="+URLEncoder.encode(m_change_pwd, "UTF-8");
		if(!getData){
			pUrl += "&m_change_exec=1";
		}
		// the password is left out of the log
		Log.i("EMIQ-TEST", url+"?m_change_id="+m_change_id);
		URL cUrl = new URL(pUrl);
		HttpURLConnection con = (HttpURLConnection)cUrl.openConnection();
		con.setConnectTimeout(20000);
		con.setRequestMethod("GET");
					
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);
		// HttpURLConnection throws an IOException here for 4xx and 5xx responses, so those never
		// reach the status check.
		InputStream in = con.getInputStream();

        int status = con.getResponseCode();
		if( status!=HttpURLConnection.HTTP_OK ){
			in.close();
			throw new IOException("HTTP Status : "+status);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the body one byte at a time until end of stream (-1).
		while(true){
			int readed = in.read();
			if(readed == -1) break;
			out.write(readed);
		}
		byte[] buf = out.toByteArray();
		out.close();
		in.close();
		LOG.i("EMIQ-TEST", new String(buf, "UTF-8"));
		// The body must be a JSON object containing an "entry" object; otherwise a JSONException
		// reaches the caller.
		JSONObject entry = new JSONObject(new String(buf, "UTF-8")).getJSONObject("entry");
		// Only a successful transfer overwrites the session fields; any other result leaves the
		// current session unchanged.
		if(entry.getInt("result") == 1){
			this.push_able = entry.getInt("push_able");
			this.status    = entry.getInt("status");
			this.guid      = entry.getString("guid");
			this.uid       = entry.getString("uid");
		}
		return entry;
	}
	private final void newGUIDFromServer(String url) throws ClientProtocolException, IOException, JSONException{
		// The binding id from code validation is always sent.
		url += "?uid_binding=" + this.uid_binding;
		if (this.guid != null) {
		    // WebView has GUID. send it, so that GUID is not changed.
			url += "&guid="+this.guid;
        }
		LOG.i(LOG_TAG,"url: "+url);
		URL cUrl = new URL(url);
		HttpURLConnection con = (HttpURLConnection)cUrl.openConnection();
		con.setConnectTimeout(20000);
		con.setRequestMethod("GET");
					
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);
		
	    con.getInputStream(); // to force error occur
	    int responseCode = con.getResponseCode();
	    
		InputStream in;
	    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
		  // error
		  in = con.getErrorStream();
		} else {
		  // non-error
		  in = con.getInputStream();
		}
		// Any status other than 200 stops here with an IOException that carries the status code.
		if( responseCode!=HttpURLConnection.HTTP_OK ){
			in.close();
			throw new IOException("HTTP Status : "+responseCode);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(true){
			int readed = in.read();
			if( readed == -1 ) break;
			out.write(readed);
		}
		byte[] buf = out.toByteArray();
		in.close();
		out.close();
        Log.d(LOG_TAG,new String(buf,"UTF-8"));

		try{
		// The entry must contain status, guid and uid; a missing key jumps to the catch block
		// below.
		JSONObject entry = new JSONObject(new String(buf, "UTF-8")).getJSONObject("entry");
		this.status = entry.getInt("status");
		this.guid   = entry.getString("guid");
		this.uid    = entry.getString("uid");

        // After the session is stored, the uid goes to the SDK and game info is saved. The same
        // JSON with emiq_guid added is sent as the af_login event, for example
        // {"iSGameID":binding,"accountID":uid,"emiq_guid":guid}.
        emiq_mujin.mIsGame.saveUID(this.uid);

        JSONObject info_d=new JSONObject();
        info_d.put("iSGameID",this.uid_binding);
        info_d.put("accountID",this.uid);
        emiq_mujin.mIsGame.SaveGameInfo(info_d.toString());

        info_d.put("emiq_guid",this.guid);
        emiq_mujin.mIsGame.AF_trackEvent("af_login", info_d.toString());


		} catch ( JSONException e ){
           // A parse failure is absorbed here after the news page is shown, so createuid goes on
           // to save prefs and report success.
           emiq_mujin.mIsGame.showPageNews();

		}
	}

    /**
     * Sends the login code to the game server and returns the entire response body as a JSON
     * object.
     */
    private final JSONObject validatedCodebyGameServer(String code) throws ClientProtocolException, IOException, JSONException {

        String codeCheckurl = Domain + codeCheck_REST + code;
        URL cUrl = new URL(codeCheckurl);

        HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
        con.setConnectTimeout(20000);
        con.setRequestMethod("GET");

        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);
        con.getInputStream(); // to force error occur
        int responseCode = con.getResponseCode();

        InputStream in;
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // error
            in = con.getErrorStream();
        } else {
            // non-error
            in = con.getInputStream();
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            in.close();
            throw new IOException("HTTP Status : " + responseCode);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int readed = in.read();
            if (readed == -1) break;
            out.write(readed);
        }
        byte[] buf = out.toByteArray();
        in.close();
        out.close();
        // the response carries the relogin key, so only its size is logged
        Log.d(LOG_TAG, "code check response: " + buf.length + " bytes");
        // The caller reads "valid", "uid" and "key" from this object.
        return new JSONObject(new String(buf,"UTF-8"));
    }

    private final void validateCode(String code) {
        // doInBackground returns null after any network or parse failure.
        new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... params) {
                try {

                    Log.i(LOG_TAG, "in validateCode Code:" + params[0]);
                    return validatedCodebyGameServer(params[0]);

                } catch (ClientProtocolException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(JSONObject result) {
              try {
                  // A null result throws a NullPointerException here, which the final catch turns
                  // into the connection error message.
                  String valid = result.getString("valid");
                  Log.d(LOG_TAG, "valid: " + valid);

                  // Only "true" and "True" count as valid; "TRUE" or "1" reject the call with the
                  // value shown.
                  if (valid.equals("true")||valid.equals("True")) {

                      String isuid = result.getString("uid");
                      String key = result.getString("key");
                      // The binding id and relogin key are saved before createuid so the next
                      // startLogin can use the key.
                      uid_binding = isuid;
                      reloginKey = key;
                      savePrefs();
                      createuid(cContext);

                  } else {
                      cContext.error("valid: " + valid);
                  }
              }catch (JSONException e){
                  e.printStackTrace();
                  cContext.error(e.getMessage());
              }catch (Exception e){
                  cContext.error(ERROR_MESSAGE_CONNECTION);
              }
            }
        }.execute(code);
    }
    /**
     * Fetches and saves a guid in the background, then answers the given callback with [status,
     * guid, uid, push_able, 1].
     */
    private final void createuid(final CallbackContext callbackContext ){

		new AsyncTask<Void, Void, Void>() {

			protected void onPostExecute(Void result) {
				JSONArray rarr = new JSONArray();
				rarr.put(SessionCtrl.this.status);
				rarr.put(SessionCtrl.this.guid);
				rarr.put(SessionCtrl.this.uid);
				rarr.put(SessionCtrl.this.push_able);
				rarr.put(1); // To remind that guid is reseted
				callbackContext.success(rarr);
			}

            protected Void doInBackground(Void... aVoid) {
			    try {
                    // newGUIDFromServer updates the fields and savePrefs stores them; both run off
                    // the UI thread.
                    newGUIDFromServer(SessionCtrl.this.url);

                    savePrefs();
                } catch (ClientProtocolException e) {
			    	Log.e("EMIQ",e.getLocalizedMessage(), e);
			    	callbackContext.error(e.getMessage());
                } catch (IOException e) {
			    	Log.e("EMIQ",e.getLocalizedMessage(), e);
			    	callbackContext.error(e.getMessage());
                } catch (JSONException e) {
			    	Log.e("EMIQ",e.getLocalizedMessage(), e);
			    	callbackContext.error(e.getMessage());
                }
			    return null;
			}
			
		}.execute();
	}

	@Override
	public void bindingCallback(Boolean success) {

	}

	@Override
	public void getCodeCallback(String code) {
		Log.i(LOG_TAG, "code: " + code);
		// Codes containing "Logout" are ignored, so a logout never starts validation.
		if(code.contains("Logout")){
		return;
	}
		validateCode(code);
	}

	@Override
	public void getRequestSubjectCallback(String subject) {

	}

	@Override
	public void autoSharingCallback(Boolean success, String message) {

	}

	@Override
	public void FB_getUserInfoCallback(String info) {

	}

	@Override
	public void FB_fetchInvitableFriendCallback(String value) {

	}

	@Override
	public void getAuthFriendListCallback(String friends) {

	}

}
