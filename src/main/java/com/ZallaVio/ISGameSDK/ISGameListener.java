/*
 * Callbacks the game implements to receive SDK results; BindingMethodISGame calls getCodeCallback
 * with the login code after a valid login.
 */
package com.ZallaVio.ISGameSDK;

/**
 * 遊戲端接收 SDK 結果的 callback
 */
public interface ISGameListener {
	public void bindingCallback(Boolean success);
	public void getCodeCallback(String code);
	public void getRequestSubjectCallback(String subject);
	public void autoSharingCallback(Boolean success, String message);
	public void FB_getUserInfoCallback(String info);
	public void FB_fetchInvitableFriendCallback(String value);
	public void getAuthFriendListCallback(String friends);
}
