/*
 * Exposes methods that page JavaScript can call through a WebView bridge; they drive the SDK
 * object emiq_mujin.mIsGame to bind or report the stored uid_binding, or to open its news and act
 * pages. binding registers this object as the listener, so a true bindingCallback leads to
 * validateBinding. validateBinding runs bindingSuccess on an AsyncTask worker thread, which sends
 * a GET with the uid to a path under PluginsMain.getDomain() and parses the reply as JSON. The
 * context and PrefManager are static fields, so every instance uses whichever context was passed
 * to the latest constructor.
 */
package jp.cyribex.pluginUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ZallaVio.ISGameSDK.ISGameListener;
import com.zallavio.plugins.PluginsMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.json.JSONException;
import org.json.JSONObject;

public class ISGameJSInterface implements ISGameListener {

	private static final String LOG_TAG = "ISG_JSI";
	private static Context cContext; 
	private static PrefManager prefs;
	
	/**
	 * Must run before any bridge call, since those methods read the static cContext and prefs it
	 * sets here.
	 */
	public ISGameJSInterface(Context context) {
		cContext = context;
		prefs = PrefManager.getInstance(context);
	}

	@JavascriptInterface
	public void binding(){
    	
    	// The listener is set before startBinding so that the binding result comes back to
    	// bindingCallback on this object.
    	emiq_mujin.mIsGame.setListener(this);
    	// Reloads from storage because getInstance loads only once, and uid_binding may have been
    	// saved since then.
    	prefs.loadPrefs(cContext);  
		Log.i(LOG_TAG, "doBinding uid:" + prefs.getUid_binding());
    	//ISGameSDK bind start.
    	emiq_mujin.mIsGame.startBinding(prefs.getUid_binding());  		
	}
	
	@JavascriptInterface
	public void newsPage(){
		
		emiq_mujin.mIsGame.showPageNews();
	}
	
	@JavascriptInterface
	public void actPage(){
		
		emiq_mujin.mIsGame.showPageAct();
	}
	
	@JavascriptInterface
	public void reportPage(){
    	
    	prefs.loadPrefs(cContext);   
		Log.i(LOG_TAG, "reportPage uid:" + prefs.getUid_binding());
    	//ISGameSDK report start.
    	emiq_mujin.mIsGame.startReport(prefs.getUid_binding());  		
	}	
	
	
	
	/**
	 * ISGameSDK Listener binding callback
	 */
	@Override
	public void bindingCallback(Boolean result) {
		Log.d(LOG_TAG, "result: " + result);
		// Only a true result starts the server update; any other result is only logged.
		if (result) {
			validateBinding();
		}
	}

	@Override
	public void autoSharingCallback(Boolean result, String Message) {
	}

	@Override
	public void FB_getUserInfoCallback(String Message) {

	}

	@Override
	public void FB_fetchInvitableFriendCallback(String Message) {

	}

	@Override
	public void getAuthFriendListCallback(String Message) {

	}

	@Override
	public void getCodeCallback(String Message) {

	}

	@Override
	public void getRequestSubjectCallback(String Message) {

	}
	/*
	 * Binding Success
	 */
	private final JSONObject bindingSuccess() throws org.apache.http.client.ClientProtocolException, IOException, JSONException {
		String Domain = PluginsMain.getDomain();
		int TIMEOUT_CONNECTION = 20000;
		PrefManager prefs = PrefManager.getInstance(cContext);

		// The path is appended directly, so the domain must already end with a slash.
		String bindCheckurl = Domain + "html/apps/cgi/isgame_update_user_type.php?uid="
				+ prefs.getUid_binding();
		Log.d(LOG_TAG, bindCheckurl);
		URL cUrl = new URL(bindCheckurl);
		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setConnectTimeout(TIMEOUT_CONNECTION);
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);
		InputStream in = con.getInputStream();
		final int status = con.getResponseCode();
		// On a 4xx or 5xx status the error stream is chosen so that it is the stream closed before
		// the throw below.
		if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
			in = con.getErrorStream();
		} else {
			in = con.getInputStream();
		}
		// Any status other than 200, including other 2xx codes, is turned into an IOException
		// carrying the code.
		if (status != HttpURLConnection.HTTP_OK) {
			in.close();
			throw new IOException("HTTP Status : " + status);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes are gathered one at a time until -1, and only the whole buffer is decoded as
		// UTF-8, so multi-byte characters are never split.
		for (;;) {
			int readed = in.read();
			if (readed == -1) {
				break;
			}
			out.write(readed);
		}
		byte[] buf = out.toByteArray();
		in.close();
		out.close();
		Log.d(LOG_TAG, new String(buf, "UTF-8"));
		return new JSONObject(new String(buf, "UTF-8"));
	}
	
	/*
	 * Bind OK
	 */
	private final void validateBinding() {
		// The request runs on the AsyncTask worker because Android does not allow network I/O on
		// the main thread. execute() passes no arguments, so the url varargs stay empty.
		new AsyncTask<String, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... url) {

				JSONObject jsonObject = null;
				
				// Each caught exception is printed and the result stays null.
				try {
					jsonObject = bindingSuccess();
				} catch (org.apache.http.client.ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jsonObject;
			}

			@Override
			protected void onPostExecute(JSONObject jsonObject) {

			}
		}.execute();
	}


}
