/*
 * Holds the context and ISGWebview given to createInstance, which is the only way to build one
 * because the constructor is private.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;

/**
 * ISGWebview 頁面中的 "Android" 物件
 */
public class JavaScriptInterface {
	private Context mContext;
	private ISGWebview mWebView;

	private JavaScriptInterface(Context context, ISGWebview webView) {
		mContext = context;
		mWebView = webView;
	}

	public static JavaScriptInterface createInstance(Context context, ISGWebview webView) {
		return new JavaScriptInterface(context, webView);
	}
}
