/*
 * Looks up resource ids by name and type in the package of the last non-null context passed to
 * Create; Create must run first, since every lookup goes through that static context.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;

/**
 * 以名稱取得 app package 中的資源 id
 */
public class ResourceIDHelper {
	private static Context mContext;

	public static void Create(Context context) {
		if (context != null)
			mContext = context;
	}

	private static int getResid(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	public static int getResidById(String name) {
		return getResid(name, "id");
	}

	public static int getResidByDrawable(String name) {
		return getResid(name, "drawable");
	}

	public static int getResidByLayout(String name) {
		return getResid(name, "layout");
	}

	public static String getString(String name) {
		// getIdentifier gives 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		return mContext.getString(getResid(name, "string"));
	}
}
