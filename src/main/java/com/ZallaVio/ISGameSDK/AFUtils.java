/*
 * Copies each top-level key of a JSON object string into a map and hands that map, with the event
 * name, to AppsFlyerLib.trackEvent.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFUtils {

	/** hands the event and its JSON values to AppsFlyer */
	public static void trackAFEvent(Context context, String event, String jsonValue) throws JSONException {
		// Malformed JSON throws JSONException here, so nothing is tracked; nested objects and
		// arrays pass on as JSONObject or JSONArray values.
		JSONObject values = new JSONObject(jsonValue);
		Map<String, Object> eventValues = new HashMap<String, Object>();
		for (Iterator<String> keys = values.keys(); keys.hasNext();) {
			String key = keys.next();
			eventValues.put(key, values.get(key));
		}
		AppsFlyerLib.trackEvent(context, event, eventValues);
	}
}
