package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Define {

	/** the layout for the game's orientation */
	public static int getLayout(String portrait, String landscape) {
		if (Orientation.get() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
			return ResourceIDHelper.getResidByLayout(landscape);
		return ResourceIDHelper.getResidByLayout(portrait);
	}

	/** the game's activity that ISGame was made with */
	public static Activity UnityPlayerActivity() {
		return ISGame.mUnityActivity;
	}
}
