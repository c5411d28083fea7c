/*
 * Keeps the game's orientation in a static field. update() on an instance takes
 * Constants.ORIENTATION when set, else the wrapped activity's current configuration. Static get()
 * maps the field to a sensor landscape or sensor portrait request.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 遊戲畫面方向: 遊戲以 ISGame.setOrientation 指定, 否則取自遊戲的 Activity
 */
public class Orientation {
	/**
	 * Starts as portrait, so get() gives sensor portrait until some update() runs.
	 */
	private static int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	private Activity mActivity;

	private Orientation(Activity activity) {
		mActivity = activity;
	}

	public static Orientation getOrientation(Activity activity) {
		return new Orientation(activity);
	}

	public void update() {
		if (Constants.ORIENTATION != 0)
			mOrientation = Constants.ORIENTATION;
		else
			mOrientation = mActivity.getResources().getConfiguration().orientation;
	}

	/** the value for setRequestedOrientation */
	public static int get() {
		// Every value other than landscape, ORIENTATION_SQUARE and ORIENTATION_UNDEFINED included,
		// maps to sensor portrait.
		return mOrientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}
}
