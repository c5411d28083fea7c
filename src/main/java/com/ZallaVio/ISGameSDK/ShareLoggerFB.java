/*
 * Posts an app-invite log record as a form-encoded POST to a fixed endpoint, signed with an MD5
 * hash. Callers chain with* methods, each adding one form pair and keeping the value in a field,
 * then call execute(). doInBackground appends the hash computed from those fields, sends the
 * request, and parses the response body as JSON. Any failure yields a null result, which
 * onPostExecute only logs.
 */
package com.ZallaVio.ISGameSDK;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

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

public class ShareLoggerFB extends AsyncTask<String, Integer, JSONObject>{
	private static final String FB_SHARING_URL = "https://api.gamesdk.example/log/sdk/fbappinvite.html";
	private final static String TAG = ShareLoggerFB.class.getName();
	private HttpClient 				httpClient;
	private List<NameValuePair> 	mPostData;
	/**
	 * The values are kept in fields so the hash uses a fixed order whatever order the with*
	 * methods were called in. Unset fields stay null and are skipped when hashing.
	 */
	String 	uid, 
		   	client_id, 
		   	token, 
		   	type, 
		   	device,
		   	event,
		   	friend_count, 
		   	friend_list;
	
	public ShareLoggerFB(){
		HttpParams httpParameters = new BasicHttpParams();
		// Only the socket read timeout is set, to 15 seconds; no connection timeout is configured.
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		this.httpClient = new DefaultHttpClient(httpParameters);
		
		mPostData = new ArrayList<NameValuePair> ();
		
	}

	
	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject json = null;
		
		try{
			// The hash is appended last, after every with* call. Calling the same with* method
			// twice posts two pairs, but only the last value is hashed.
			addHashData();
			HttpPost httppost = new HttpPost(FB_SHARING_URL);
			httppost.setEntity(new UrlEncodedFormEntity(mPostData));
			HttpResponse response = httpClient.execute(httppost);
			json = getResponseJSON(response);
		}catch(NoSuchAlgorithmException|IOException e){
			e.printStackTrace();
		}
		return json;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		Log.i(TAG, String.valueOf(result));
	}
	
	public ShareLoggerFB withUID(String uid) {
		mPostData.add(new BasicNameValuePair("uid", uid) );
		this.uid = uid;
		return this;
	}	
	public ShareLoggerFB withClientID() {
		mPostData.add(new BasicNameValuePair("client_id", Constants.CLIENT_ID) );
		this.client_id = Constants.CLIENT_ID;
		return this;
	}	
	public ShareLoggerFB withToken(String token) {
		mPostData.add(new BasicNameValuePair("token", token) );
		this.token = token;
		return this;
	}
	public ShareLoggerFB withFriendsCount(String friend_count) {
		mPostData.add(new BasicNameValuePair("friend_count", friend_count) );
		this.friend_count = friend_count;
		return this;
	}	
	public ShareLoggerFB withFriendList(String friend_list) {
		mPostData.add(new BasicNameValuePair("friend_list", friend_list) );
		this.friend_list = friend_list;
		return this;
	}	
	public ShareLoggerFB withType(String type) {
		mPostData.add(new BasicNameValuePair("type", type) );
		this.type = type;
		return this;
	}	
	public ShareLoggerFB withDevice() {
		mPostData.add(new BasicNameValuePair("device", HttpReqTask.getDevice()) );
		this.device = HttpReqTask.getDevice();
		return this;
	}	
	public ShareLoggerFB withEvent(String event) {
		mPostData.add(new BasicNameValuePair("event", event) );
		this.event = event;
		return this;
	}	
	
	private void addHashData() throws NoSuchAlgorithmException{
		// The hash order is uid, client_id, token, friend_count, friend_list, type, device, event,
		// with the key appended at the end.
		mPostData.add(new BasicNameValuePair("hash", 
				generateMD5String("HASH_KEY_PLACEHOLDER", uid, client_id, token, friend_count, friend_list, type, device, event)) );
	}
	
	/**
	 * To generate the MD5 hash with given data.
	 * 
	 * @param key
	 * @param strings
	 * @return MD5 string.
	 * @throws NoSuchAlgorithmException
	 */
	public static String generateMD5String(String key, String... strings) throws NoSuchAlgorithmException {
		StringBuilder rawString = new StringBuilder();
		
		// Null entries are skipped and the rest are joined with no separator. For example, uid
		// "7", token null, type "a" and key "K" hash the string "7aK".
		for ( String s : strings )
		{
			if ( s != null )
			{
				rawString.append(s);
			}
		}
		
		rawString.append(key);
		return md5(rawString.toString());
	}
	
	public static String md5(String string){
		byte[] hash;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			hash = md.digest(string.getBytes("UTF-8"));
		}
		
		catch (NoSuchAlgorithmException e)
		{
			// Java platforms are required to provide MD5 and UTF-8, so these checked exceptions
			// are rethrown unchecked.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		
		StringBuilder hex = new StringBuilder(hash.length * 2);
		
		for (byte b : hash)
		{
			// Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and 0xFF gives "ff".
			// A 16-byte digest therefore yields 32 characters.
			if ((b & 0xFF) < 0x10) hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		
		return hex.toString();
	}
	
	
	public static JSONObject getResponseJSON(HttpResponse httpResponse){
		JSONObject result = null;
		HttpEntity entity = httpResponse.getEntity();
		if (entity != null) {
			try {
				InputStream instream = entity.getContent();
				// Reading already closes the stream in convertStreamToString. An unparsable body
				// leaves result null.
				String response = convertStreamToString(instream);
				IsLog.i(TAG, "json response: "+response);
				// A Simple JSON Response Read
				result = new JSONObject(response);
				instream.close();
				
			} catch (IllegalStateException ise) {
				IsLog.i(TAG, "Json解析失敗!");
			} catch (IOException ioe) {
				IsLog.i(TAG, "Json解析失敗!");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		return result;
			
	}
	 
	
	private static String convertStreamToString(InputStream is) {
		// The reader uses the platform default charset, and every line gets "\n" appended,
		// including the last one.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
 
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			IsLog.i(TAG, "Json解析失敗!");
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				IsLog.i(TAG, "Json解析失敗!");
			}
		}
		return sb.toString();
	}
}
