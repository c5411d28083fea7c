package com.ZallaVio.ISGameSDK;

import android.util.Log;

/**
 * SDK log, written only in debug mode (ISGame.debug())
 */
public class IsLog {
	private static final String TAG = "iSGame";

	public static void d(String msg) {
		if (Constants.DEBUG)
			Log.d(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (Constants.DEBUG)
			Log.i(tag, msg);
	}
}
