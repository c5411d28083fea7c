/*
 * A view-less fragment that runs one Facebook action, picked by the "action" argument, every time
 * it resumes. It reports each outcome to ISGame.mListener and finishes its host activity. Login
 * results and game-request dialog results reach their callbacks only through callbackManager,
 * which onActivityResult feeds; this class is itself the dialog callback. Friend and
 * invitable-friend lookups run blocking Graph requests on an AsyncTask thread. Their callbacks
 * fill fields (FB_uid, friendAuthorized, friendTotal, friend_ids, invitableToken) that
 * onPostExecute then reads on the UI thread.
 */
package com.ZallaVio.ISGameSDK;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragmentFB extends Fragment implements FacebookCallback<GameRequestDialog.Result>{
	private final static String TAG = ShareFragmentFB.class.getName();
	private CallbackManager callbackManager;
	
	/**
	 * Raw JSON array text of the /me/friends "data" list. It stays null if that request fails, and
	 * then building the "friend" callback string fails and "no authority" is reported instead.
	 */
	private String friendAuthorized;
	/**
	 * Ids of invitable friends gathered for the "invite" action. Entries are only ever appended,
	 * so each run of "invite" in the same instance adds to the ids already held.
	 */
	private ArrayList<String> friend_ids =new ArrayList<String>();
    private String FB_uid;
	/**
	 * Set only by requestAuthFriendList from summary.total_count. On the "invite" and
	 * "invitebytoken" paths it stays 0 when handed to ShareAPIToken.
	 */
	private int friendTotal;	
    
    //IS_game uid
    private String isGame_uid;
    
    private String action;
    
    /**
     * Static, so it is shared by every instance. It is reset to null at the start of each
     * invitable-friends fetch and replaced by JSON text only when parsing succeeds.
     */
    private static String invitableToken;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null gives the fragment no UI; it only starts SDK login and dialog screens.
		return null;    
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments must be set before the fragment is created, because every argument lookup goes
        // through getBundle.
        isGame_uid=getBundle().getString("uid");
        
        callbackManager = CallbackManager.Factory.create();
        // This login callback fires only for the publish login started by openPublishSession, and
        // only once onActivityResult forwards the result. On success the activity is finished
        // right after the share starts, so the share's own callbacks report its outcome.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
			
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    	postMessageonWall();
                    	getActivity().finish();
                    }

                    @Override
                    public void onCancel() {
                        ISGame.mListener.autoSharingCallback(false, "使用者取消");
                        getActivity().finish();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i(TAG, "error: "+ e.getLocalizedMessage());
                        ISGame.mListener.autoSharingCallback(false, e.getLocalizedMessage());
                        getActivity().finish();
                    }
                });
    }

    
    @Override
    public void onResume(){
       super.onResume();
       // The action is re-read and run on every resume, including the resume after returning from
       // an activity the SDK started.
       this.action = getBundle().getString("action");
       runAction();
    }
    
	
	private void runAction(){
		Log.i(TAG, "share action:"+action);
		String excludeIDs = getBundle().getString("excludeids");
		// A missing "action" argument makes this string switch throw NullPointerException. An
		// unknown action does nothing and leaves the activity open. "friend" and "request" share
		// one fetch, and "invite" and "getInvitableFriends" share another, differing only in what
		// onPostExecute does afterwards.
		switch(action){
		case "share":
			openPublishSession();
			break;
		case "logout":
			doFBlogout();
			break;
		case "friend":
			getAuthFriendsRequest();
			break;
		case "request":
			getAuthFriendsRequest();
			break;
		case "invite":
			shareLinktoFriend(null);
			break;
		case "getInvitableFriends":
			
			shareLinktoFriend(excludeIDs);
			break;
		case "invitebytoken":
			invitableFriendsWithToken();
			break;
		default:
			break;
		}
	}
	
	private void openPublishSession(){
		// The login result comes back through onActivityResult, then callbackManager, then the
		// login callback registered in onCreate.
		LoginManager.getInstance().logInWithPublishPermissions(
		        this, 
		        Arrays.asList("publish_actions"));
	}
	
	
	
	private void doFBlogout(){
		LoginManager.getInstance().logOut();
		ISGame.mListener.getCodeCallback("Logout success");
		getActivity().finish();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Without this forwarding, neither the login callback nor the game-request dialog
	    // callbacks would ever run.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	    Log.i(TAG, "callbackManager-- (requestCode, resultCode) : ("+requestCode+", "+resultCode+")");
	}
	
	
	
	private void postMessageonWall(){
		Bundle params = getBundle();
		
		// Title, description, link and picture all come from the arguments "name", "description",
		// "link" and "picture".
		ShareLinkContent linkContent = new ShareLinkContent.Builder()
        .setContentTitle(params.getString("name"))
        .setContentDescription(params.getString("description"))
        .setContentUrl(Uri.parse(params.getString("link")))
        .setImageUrl(Uri.parse(params.getString("picture")))
        .build();
		ShareApi.share(linkContent, new FacebookCallback<Sharer.Result>(){

			@Override
			public void onSuccess(Sharer.Result result) {
				Log.i(TAG+"::postMessageonWall", "result: "+result);
				ISGame.mListener.autoSharingCallback(true, "");
			}

			@Override
			public void onCancel() {
				Log.i(TAG+"::postMessageonWall", "onCancel");
				ISGame.mListener.autoSharingCallback(false, "使用者取消");
				
			}

			@Override
			public void onError(FacebookException error) {
				Log.i(TAG+"::postMessageonWall", "error: "+error);
				ISGame.mListener.autoSharingCallback(false, error.getLocalizedMessage());
				
			}
			
			
		});
	}
	
	
	
	private void getAuthFriendsRequest(){
		// The work runs on an AsyncTask because executeAndWait blocks. The uid fetch finishes
		// before the friend list is requested, and both callbacks have run before onPostExecute
		// reads the fields on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				fetchFBuid();
				requestAuthFriendList();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// "request" opens a game-request dialog whose onSuccess, onCancel or onError
				// finishes the activity later. "friend" reports and finishes right here, whether
				// it succeeds or fails.
				if(action.equals("request"))
					sentStoryRequest();
				else if(action.equals("friend")){
					String isguid = getBundle().getString("uid");
					try{
						
						ISGame.mListener.getAuthFriendListCallback(createCallbackString(isguid));
					}catch(Exception e){
						e.printStackTrace();
						ISGame.mListener.getAuthFriendListCallback("no authority");
					}finally{
						getActivity().finish();
					}
					
				}
			}
			
		};
		task.execute();
	}
	
	private void fetchFBuid(){
		new GraphRequest(
			    AccessToken.getCurrentAccessToken(),
			    "/me",
			    null,
			    HttpMethod.GET,
			    new GraphRequest.Callback() {
			        public void onCompleted(GraphResponse response) {
			            // On an error response the object is null, so toString throws
			            // NullPointerException and FB_uid becomes "not authority". A body without
			            // "id" throws JSONException and leaves FB_uid unchanged.
			            JSONObject object = response.getJSONObject();
			            try {
			            	Log.d(TAG, object.toString());
							String id = object.getString("id");
							FB_uid=id;
						} catch (JSONException e) {
							e.printStackTrace();
						}catch(NullPointerException e2){
							FB_uid="not authority";
						}
			            
			        }
			    }
			).executeAndWait();		
	}
	

	private String createCallbackString(String isguid) throws JSONException, Exception{
		JSONObject cbString = new JSONObject();
		// Example output:
		// {"isguid":"42","fb_id":"123","data":[{"id":"9","name":"Ann","picture":{...}}]}.
		JSONArray data = new JSONArray(friendAuthorized);
		
		cbString.put("isguid",isguid);
		cbString.put("fb_id", FB_uid);
		cbString.put("data", data);
		Log.i(TAG, "cb String : "+cbString.toString());
		return cbString.toString();		
}

	
	//取得授權給IS遊戲的朋友清單
	private void requestAuthFriendList()
	{
		
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		new GraphRequest(
				AccessToken.getCurrentAccessToken(), 
				"/me/friends",
				params, 
				HttpMethod.GET,
				new GraphRequest.Callback(){
		
					@Override
					public void onCompleted(GraphResponse response) {
						try{
							Log.i(TAG, response.toString());
							
							// Both keys are read before any field is assigned. If "data" is
							// missing, neither field changes; if only "summary" is missing,
							// friendTotal and friendAuthorized both stay as they were.
							JSONArray data = response.getJSONObject().getJSONArray("data");
							JSONObject summary = response.getJSONObject().getJSONObject("summary");
							friendTotal = summary.getInt("total_count");
							friendAuthorized=data.toString();
							
		
						}catch(JSONException e){
							Log.i(TAG,response.getRawResponse());
							e.printStackTrace();
						}catch(NullPointerException e){
							
						}
					}
				}
		).executeAndWait();
	}
	
	
	private void sentStoryRequest() {
		try{
		    final GameRequestDialog requestDialog = new GameRequestDialog(this);
	        // Registering with callbackManager routes the dialog result to this class's onSuccess,
	        // onCancel or onError. If the dialog cannot show, onError still finishes the activity.
	        requestDialog.registerCallback(callbackManager, this);
		    if (GameRequestDialog.canShow()) {
		        requestDialog.show(getContent());
		    } else onError(new FacebookException("GameRequestDialog can't show"));
	    }catch (IllegalArgumentException e) {
	        onError(new FacebookException(e.getMessage()));
	        return;
	    }
	}
	
	private GameRequestContent getContent(){
		Bundle params = getBundle();
		GameRequestContent.ActionType actionType = GameRequestContent.ActionType.SEND;
		// The "actiontype" argument is required here. "askfor" selects ASKFOR, and any other value
		// keeps SEND.
		if(params.getString("actiontype").equals("askfor"))
			actionType =  GameRequestContent.ActionType.ASKFOR;
		
		GameRequestContent.Builder content = new GameRequestContent.Builder();
		if(params.getString("message")!=null){
			content.setMessage(params.getString("message"));	
		}else{
			// Placeholder message used when no "message" argument is given.
			content.setMessage(".............");
		}
		
		
		content.setActionType(actionType).setObjectId(params.getString("objectid")).build();
		
		return content.build();
	}
	
	
	

	private void shareLinktoFriend(String excludeIDs){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// excludeIDs is null for "invite", so "excluded_ids" is sent only for
				// "getInvitableFriends".
				requestFriendList(excludeIDs);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// "getInvitableFriends" passes invitableToken, which is JSON text or null when the
				// fetch failed, and finishes. "invite" opens the request dialog, which finishes
				// the activity later.
				if(action.equals("getInvitableFriends")){
					ISGame.mListener.FB_fetchInvitableFriendCallback(invitableToken);
					getActivity().finish();
				}	
				else if(action.equals("invite"))
					sendInviteRequest();
			}
			
		};
		task.execute();
	}	

	
	private void requestFriendList(String excludeIDs){
		// Clearing first means a failed fetch reports null rather than a list left over from an
		// earlier run, since the field is static.
		invitableToken = null;
		Bundle parameters = new Bundle();
		// The limit is 1000, and only that single page of results is read.
		parameters.putString("limit", "1000");
	
		String url ="/me/invitable_friends";
		if(excludeIDs!=null)
			parameters.putString("excluded_ids", excludeIDs);
		
		Log.i(TAG, url);
	
		new GraphRequest(
				AccessToken.getCurrentAccessToken(), 
				url,
				parameters, 
				HttpMethod.GET,
				new GraphRequest.Callback(){
		
					@Override
					public void onCompleted(GraphResponse response) {
						try{
							Log.i(TAG, response.toString());
							
							JSONArray data = response.getJSONObject().getJSONArray("data");
							Log.i(TAG, data.toString());
							// The action chooses the processor: "invite" collects bare ids, and
							// "getInvitableFriends" builds the JSON list.
							if(action.equals("invite"))
								processFriendIdList(data);
							else if(action.equals("getInvitableFriends"))
								processInvitableFndList(data);
		
						}catch(JSONException e){
							
							e.printStackTrace();
						}catch(NullPointerException e){
							
						}
					}
				}
		).executeAndWait();
		
	}
	
	/*
	 *分享連結給好友所需
	 */
	private void processFriendIdList(JSONArray data) throws JSONException{
		// If an element lacks "id", the JSONException stops the loop, but ids added before it stay
		// in friend_ids.
		for(int i=0;i<data.length();i++){
			JSONObject tmp = (JSONObject)data.get(i);
			friend_ids.add(tmp.getString("id"));
		}
	}
	
	/*
	 *取得給遊戲APP可邀請的朋友清單所需
	 */
	@SuppressLint("NewApi")
	private void processInvitableFndList(JSONArray data) throws JSONException{
		
		// Each entry {"id":"a","name":"Ann","picture":{"data":{"url":"u"}}} becomes
		// {"id":"a","name":"Ann","picture_url":"u"}. Any missing key throws before assignment, so
		// invitableToken stays null.
		JSONArray tmpArray = new JSONArray();
		
		for(int i=0;i<data.length();i++){
			JSONObject tmp = new JSONObject();
			JSONObject tmpObj = (JSONObject)data.get(i);
			tmp.put("id", tmpObj.getString("id"));
			tmp.put("name",tmpObj.getString("name"));
			tmp.put("picture_url", tmpObj.getJSONObject("picture").getJSONObject("data").getString("url"));
			tmpArray.put(tmp);
		}
		invitableToken=tmpArray.toString();
		
	}
	
	private void sendInviteRequest(){	
		Bundle params = getBundle();
		try{
		    final GameRequestDialog requestDialog = new GameRequestDialog(this);
	        requestDialog.registerCallback(callbackManager, this);
	        
	        GameRequestContent content;
	        // A missing "autoselect" reads as false, and then the user picks recipients in the
	        // dialog. When true, the request is pre-addressed to at most the first 20 collected
	        // ids.
	        if(params.getBoolean("autoselect")){
				content = new GameRequestContent.Builder()
												.setMessage(params.getString("description"))
												.setTo(getToString(friend_ids))
												.build();
			}else{
				content = new GameRequestContent.Builder()
												.setMessage(params.getString("description"))
												.build();
			}
		    if (GameRequestDialog.canShow()) {
		        requestDialog.show(content);
		    } else onError(new FacebookException("GameRequestDialog can't show"));
	    }catch (IllegalArgumentException e) {
	        onError(new FacebookException(e.getMessage()));
	        return;
	    }
	}
	
	/**
	 * This runs on the UI thread straight from runAction, with no friend fetch; recipients are
	 * taken verbatim from the "tokenString" argument.
	 */
	public void invitableFriendsWithToken(){
		Bundle params = getBundle();
		String tokenString = params.getString("tokenString");
		String description = params.getString("description");
		GameRequestDialog requestDialog = new GameRequestDialog(this);
		requestDialog.registerCallback(callbackManager, this);
		GameRequestContent content = new GameRequestContent.Builder()
			.setMessage(description)
			.setTo(tokenString)
			.build();
		if (GameRequestDialog.canShow()) {
			requestDialog.show(content);
		} else onError(new FacebookException("GameRequestDialog can't show"));
		
		
	}
	
	private String getToString(ArrayList<String> list){   
		// The join is capped at 20 entries. For example, 25 ids give the first 20 as "a,b,...", 3
		// ids give "a,b,c", and an empty list gives "".
		int length = 20;
	    StringBuilder frd = new StringBuilder();
	    if (list.size()<=20)
			length=list.size();
	    if (length > 0) {
	    	frd.append(list.get(0));
	       	for (int i=1; i<length; i++){  
	        	frd.append(","+list.get(i));
	       }
	    }
	return frd.toString();        
	}
	
	private Bundle getBundle(){
		// If no arguments were set this returns null, and every later getString call on it throws.
		return getArguments();
	}


	@Override
	public void onSuccess(GameRequestDialog.Result result) {
		Log.i(TAG, "Game Request onSuccess~~~~\nresult: "+result.getRequestRecipients().toString());
		// The recipients are passed in List.toString form, such as "[id1, id2]".
		ISGame.mListener.getRequestSubjectCallback(result.getRequestRecipients().toString());
		
		new ShareAPIToken(result.getRequestRecipients().toString(), isGame_uid, ""+friendTotal).execute();
		getActivity().finish();
	}



	@Override
	public void onCancel() {
		// Cancel and error only log and finish; neither one calls the SDK listener.
		Log.i(TAG, "Game Request onCancel");
		getActivity().finish();
	}



	@Override
	public void onError(FacebookException error) {
		Log.i(TAG, "Game Request onError: "+error.getMessage());
		getActivity().finish();
	}
	
}
