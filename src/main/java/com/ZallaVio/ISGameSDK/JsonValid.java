package com.ZallaVio.ISGameSDK;

import org.json.JSONObject;

/**
 * 解析 iSGame oauth server 的回應.
 * 成功: {"valid":true, "code":"...", "username":"..."}
 * 失敗: {"valid":false, "msgId":"1511", "msg":"..."}, 在其他裝置登入時(1411)另有
 * "device":{"name":"Android,model,product,...", "validKey":"..."}.
 * 連不上 server 時回應為 null 或空物件, 視為失敗.
 */
class JsonValid {
	private JSONObject mJson;

	public JsonValid(JSONObject json) {
		mJson = (json != null) ? json : new JSONObject();
	}

	public boolean isValid() {
		return mJson.optBoolean("valid", false);
	}

	public String getValue(String key) {
		return mJson.optString(key, "");
	}

	public JSONObject getObject(String key) {
		return mJson.optJSONObject(key);
	}
}
