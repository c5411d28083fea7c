/*
 * Sends one form-encoded POST to the OAuth endpoint on a background thread and hands the parsed
 * JSON reply to a BindingMethod callback. Callers chain setUrl and the addPostData /
 * add*Parameters builders to fill mPostData, then execute the task. doInBackground appends the
 * device fields and calls postData, which builds the URL from the path plus fixed client id,
 * redirect URI and the device locale. onPostExecute runs on the UI thread: it saves any usable
 * "code" from the reply into default SharedPreferences, then closes the progress dialog and calls
 * done. The Context sits in a static field so the static getCode can read the saved code later.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 透過 httpPost 與 server 進行互動、取得 oAuth 的 Code
 */
class HttpReqTask extends AsyncTask<String, Integer, JSONObject> {
	private static String TAG = "HttpReqTask";
	/**
	 * Static so getCode can reach preferences without an instance; each new task overwrites it
	 * with its own Context.
	 */
	private static Context mContext;
	/**
	 * Path inserted between the fixed host and the query string in postData; left empty, the
	 * request goes to the host root.
	 */
	private String mApiUrl = "";
	
	//接 callback 的物件
	private BindingMethod mCallback;
	
	//server 回傳的JSON
	private JSONObject RespData;
	
	//Post上server的物件
	private List<NameValuePair> mPostData;
	
	/**
	 * Set only by the two-argument form of addIsgameParameters; every other path leaves both null.
	 */
	private String _username;
	private String _password;
	
	
	public HttpReqTask(Context ctx, BindingMethod caller){		
		HttpReqTask.mContext = ctx;
		mCallback = caller;
		// Starts as an empty JSONObject. postData replaces it only when no exception is thrown,
		// and then with whatever getResponseJSON returns, which may be null.
		RespData = new JSONObject();  
		mPostData = new ArrayList<NameValuePair>();
		ResourceIDHelper.Create(mContext);
	}
	
	public HttpReqTask setUrl(final String path){
		mApiUrl = path;
		return this;
	}

	/**
	 * 把Post欄位打包
	 * @param name
	 * @param value
	 */
	public HttpReqTask addPostData(final String name, final String value){
		// Fields keep insertion order and duplicates are not merged, so adding the same name twice
		// sends it twice.
		mPostData.add(new BasicNameValuePair(name, value));
		return this;
	}

	@Override
	//在這執行非UI主線的工作
	protected JSONObject doInBackground(String... params) {
	
		// Device fields are appended after all builder-added fields, right before sending; the
		// params passed to execute are ignored.
		IsLog.i(TAG, "start task~");
		//自動恭上此欄位
		mPostData = addDeviceData(mPostData);
		
		//POST server
		return postData(mPostData);
	}
	
	//在執行完doInBackground前執行
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the callback's dialog is visible while
		// the request is pending.
		mCallback.showProgressDialog();
	}
	
	//在執行完doInBackground後執行
	@Override
	protected void onPostExecute(JSONObject result) {
		IsLog.i(TAG, "onPostExecute 驗證登入訊息，導向中...");
		// Called for its side effect: a usable code is saved before done() runs, so the callback
		// can already read it through getCode.
		isValid();
		mCallback.dismissProgressDialog();
		// result is null when the reply had no entity or did not parse as JSON. After a network
		// exception it is the previous RespData, which starts as an empty object.
		mCallback.done(result);
	}
	
	/**
	 * POST 資料至 server的核心程式碼，隨機應變請改我
	 * @param postFormParams Post上去的參數與其數值
	 */
	private JSONObject postData(final List<NameValuePair> postFormParams) {
		final HttpParams httpParameters = new BasicHttpParams();
		// Only the socket read timeout (15 000 ms) is set; the connect timeout keeps the client
		// default.
		final int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        // Only the path and the locale vary; Locale.toString renders the locale as
        // language_COUNTRY, e.g. zh_TW.
        String url = "https://oauth.gamesdk.example/" +mApiUrl +"?client_id=" +Constants.CLIENT_ID +"&redirect_uri=" +Constants.REDIRECT_URI +"&response_type=code&locale=" +Locale.getDefault();

        HttpPost httppost = new HttpPost(url);
        IsLog.i(TAG, url);
        
        // Logs only the field names, one per line.
        for(NameValuePair x : postFormParams){
        	IsLog.i(TAG, x.getName());
        }

		try {

			 // Fields are encoded as UTF-8 in list order, device fields last.
			 httppost.setEntity(new UrlEncodedFormEntity(postFormParams, "UTF-8"));
			 IsLog.i(TAG, "send post");
			 HttpResponse response = httpclient.execute(httppost);
 
			 RespData = getResponseJSON(response);
 
		} catch (Exception e) {
			// Any failure here (encoding, connect, timeout) is only logged; RespData keeps its
			// previous value and is still returned.
			IsLog.i(TAG, "綁定失敗: 嘗試連接 iSGame 失敗");
		}
		IsLog.i(TAG, "與 server 連線完畢!");

		return RespData;
	}
	
	/**
	 * 在呼叫後、發送 POST 前，用此函式填上第三方傳過來的參數
	 * @param params access_token、app_id，fb 另加 username、password，綁定另加 uid
	 */

	public HttpReqTask addParty3rdParameters(String... params){

			// params[0] and params[1] are always read, so fewer than two arguments throws
			// ArrayIndexOutOfBoundsException; exactly two arguments adds only these two fields.
			mPostData.add(new BasicNameValuePair("access_token", params[0]));
			mPostData.add(new BasicNameValuePair("app_id", params[1]));

			// Four arguments add username and password, three add uid; five or more add nothing
			// beyond the first two.
			if(params.length == 4){//fb
				mPostData.add(new BasicNameValuePair("username", params[2]));
				mPostData.add(new BasicNameValuePair("password", params[3]));
			}
			else if(params.length == 3){//綁定
				mPostData.add(new BasicNameValuePair("uid", params[2]));
			}

		return this;
	}
	
	/**
	 * 在呼叫後、發送 POST 前，用此函式填上自家註冊的參數
	 * @param params 自家帳號：password  自家註冊：username、password
	 */
	
	public HttpReqTask addIsgameParameters(String... params){

		// One argument sends only password; two also keep the pair in _username/_password; any
		// other count adds nothing.
		if(params.length == 1){//自家帳號
			mPostData.add(new BasicNameValuePair("password", params[0]));
		}
		else if(params.length == 2){//自家註冊
			_username = params[0];
			_password = params[1];
			mPostData.add(new BasicNameValuePair("username", _username));
			mPostData.add(new BasicNameValuePair("password", _password));
		}

		return this;
	}
	
	/**
	 * 用此函式填上 Device 的基本資料
	 * @param nameValuePairs
	 */
	private List<NameValuePair> addDeviceData(final List<NameValuePair> nameValuePairs){
		// Values are read from Constants at send time, so they reflect whatever was set before the
		// task ran.
		nameValuePairs.add(new BasicNameValuePair("device_id", Constants.ADVERTISING_ID));
		nameValuePairs.add(new BasicNameValuePair("mac", Constants.MAC));
		nameValuePairs.add(new BasicNameValuePair("imei", Constants.IMEI));
		nameValuePairs.add(new BasicNameValuePair("device", getDevice()));
		return nameValuePairs;
	}
	
	/**
	 * 解析 Server 回傳的JSON
	 * @param response
	 */
	private JSONObject getResponseJSON(final HttpResponse response){
		 // A response with no entity returns null rather than an empty object.
		 final HttpEntity entity = response.getEntity();
		 if (entity != null) {
			try {
				final InputStream instream = entity.getContent();
				final String result= convertStreamToString(instream);
				IsLog.i(TAG, "json response: " +result);
				// A body that is not a JSON object throws JSONException, which is caught below and
				// also yields null.
				final JSONObject json = new JSONObject(result);
				instream.close();
				return json;
			} catch (IllegalStateException | IOException e) {
				IsLog.i(TAG, "Json解析失敗!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		 return null;
	}
	
	/**
	 * 將 Server 回傳的json轉成字串
	 * @param is
	 */
	private String convertStreamToString(final InputStream is) {
	    // Decodes with the platform default charset and re-adds "\n" after each line, so the text
	    // always ends in a newline.
	    final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    final StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	IsLog.i(TAG, "Json解析失敗!");
	    } finally {
	        try {
	            // Closes the stream even when reading failed; after a read error, the text read up
	            // to that point is returned.
	            is.close();
	        } catch (IOException e) {
	        	IsLog.i(TAG, "Json解析失敗!");
	        }
	    }
	    return sb.toString();
	}

	/**
	 * 將code儲存到SharedPreferences，自動覆蓋舊的
	 * @param code
	 */
	private void saveResponse(final String code){
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		final SharedPreferences.Editor editor = sp.edit();
		// Overwrites any earlier value under the single key "code"; commit writes synchronously.
		editor.putString("code", code);
		editor.commit();
		IsLog.i(TAG, "code儲存: " +code);
	}

	/**
	 * 讀取已存在SharedPreferences之oAuth的Code
	 * @return SharedPreferences中的Code
	 */
	public static String getCode(){
		// Returns "" when no task has been created yet (no Context), and "false" when a Context
		// exists but no code was ever saved.
		String code = "";
		if(mContext != null){
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			code = sp.getString("code", "false");
		}
		IsLog.i(TAG, "code取出 :" +code);
		return code;
	}
	
	/**
	 * 取出JSONObject "code"後判斷是否登入成功
	 * @return 登入成功：true
	 */
	private boolean isValid() {
		boolean valid = false;
		final JsonValid jv = new JsonValid(this.RespData);
		final String code = jv.getValue("code");
		// An empty code and "1" both count as failure and leave the stored code untouched. Any
		// other string, e.g. "a9f3", is saved and makes the result true.
		if(!"".equals(code) && !"1".equals(code)){
			this.saveResponse(code);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * 回傳目前手機, 平板相關資訊
	 */
	public static String getDevice(){
		final String model = Build.MODEL;
		final String product = Build.PRODUCT;
		final String version = Build.VERSION.RELEASE;
		final int sdk = Build.VERSION.SDK_INT;
		// Five comma-separated fields: platform, model, product, release and SDK level, e.g.
		// Android,<model>,<product>,10,29.
		return "Android," +model +"," +product+","+version+","+sdk;
	}
	
	
}
