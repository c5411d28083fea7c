package com.ZallaVio.ISGameSDK;

/**
 * SDK 共用設定值: manifest meta-data、遊戲設定與裝置資訊
 */
public class Constants {
	/** the game's orientation, as Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; 0 until known */
	public static int ORIENTATION = 0;
	public static boolean DEBUG = false;
	public static String CLIENT_ID;
	public static String REDIRECT_URI;
	public static String FB_APPID;
	public static String LOCALE = "";
	public static String ADVERTISING_ID = "";
	public static String MAC = "";
	public static String IMEI = "";
}
