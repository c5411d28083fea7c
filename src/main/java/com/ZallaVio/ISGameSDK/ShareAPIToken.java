/*
 * Gathers the invite's recipients, the player's uid and friend count, and the current Facebook
 * access token into one ShareLoggerFB request tagged "invite" and "apprequest".
 */
package com.ZallaVio.ISGameSDK;

import com.facebook.AccessToken;

/**
 * 送出 FB game request (邀請) 的紀錄到 SDK log server (經由 ShareLoggerFB)。
 */
public class ShareAPIToken {
	private final String recipients, uid, friendCount;

	public ShareAPIToken(String recipients, String uid, String friendCount) {
		this.recipients = recipients;
		this.uid = uid;
		this.friendCount = friendCount;
	}

	public void execute() {
		// With no Facebook login the token is sent as null rather than failing.
		AccessToken at = AccessToken.getCurrentAccessToken();
		new ShareLoggerFB()
			.withUID(uid)
			.withClientID()
			.withToken(at == null ? null : at.getToken())
			.withFriendsCount(friendCount)
			.withFriendList(recipients)
			.withType("invite")
			.withDevice()
			.withEvent("apprequest")
			.execute();
	}
}
