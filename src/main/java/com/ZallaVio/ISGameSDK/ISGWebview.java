/*
 * A WebView subclass that hosts the SDK's web login pages; getInstance keeps one shared instance.
 * Each constructor creates the JavaScriptInterface bound to this view, stores the Context in a
 * static field and calls initWebView. initWebView enables JavaScript and storage, shows page
 * alerts as native dialogs and exposes the interface to page scripts as "Android". Links stay in
 * the view only when they are https and their host has the SDK's domain suffix; anything else
 * opens externally. Back goes to the previous page when possible; otherwise it detaches the view
 * from its parent.
 */
package com.ZallaVio.ISGameSDK;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 產生網頁登入view核心程式碼
 */
@SuppressLint("SetJavaScriptEnabled")
public class ISGWebview extends WebView {
	/**
	 * Static and overwritten by every constructor; the alert and loading dialogs are built from
	 * it, so it needs to be an Activity context for them to show.
	 */
	private static Context mContext;
	private static ISGWebview mThisInstance;
	/**
	 * Replaced by each constructor, so it refers to the interface of the most recently built view.
	 */
	private static JavaScriptInterface jsi;

	/**
	 * ISGWebview 單一物件取得方法
	 * @param context
	 */
	public static ISGWebview getInstance(final Context context){
		// The first caller's context is kept. Later calls ignore their argument and return the
		// same view, even after it has been removed from its parent.
		if(mThisInstance == null){
			mThisInstance = new ISGWebview(context);
		}
		return mThisInstance;
	}
	
	public ISGWebview(final Context context)
	{
		super(context);
		ResourceIDHelper.Create(mContext);
		// Created before initWebView so that addJavascriptInterface there registers this instance.
		jsi = JavaScriptInterface.createInstance(context, this);
		mContext = context;
		initWebView();
	}
	
	public ISGWebview(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		ResourceIDHelper.Create(mContext);
		jsi = JavaScriptInterface.createInstance(context, this);
        mContext = context;
        initWebView();
   }
	
	public ISGWebview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ResourceIDHelper.Create(mContext);
        jsi = JavaScriptInterface.createInstance(context, this);
        mContext = context;
        initWebView();
   }
	
	/**
	 * 定義所有設定參數
	 */
	private void initWebView() {
		final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString() +" android.mobile");
        setWebChromeClient(new WebChromeClient() {
        	
        	@Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                // Replaces the page's alert with a non-cancelable native dialog titled 提示; the
                // script stays blocked until OK calls result.confirm().
                new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                // Returning true tells the WebView the alert is handled here, so it shows no
                // dialog of its own.
                return true;
            }
        });        
        setWebViewClient(new IsWebViewClient());
        // Page scripts reach the interface as window.Android.
        addJavascriptInterface(jsi,"Android");
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public void loadPage(final String page) {
		IsLog.d(page);
		this.loadUrl(page);
	}
	
	
	/**
	 * 回上一頁
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		IsLog.d("onKeyDown");
		boolean ret = false;
	    // Back with history navigates back and consumes the event.
	    if (canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
	        goBack();
	        ret = true;
	    } 
	    else
	    {
	    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    		IsLog.d("removeView");
	    	
	    		// With no history, Back removes the view from its parent and then passes the key
	    		// on to the default handling.
	    		ViewGroup layout = (ViewGroup)this.getParent();
	    		layout.removeView(this);
	    	}
	    	ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	
	private class IsWebViewClient extends WebViewClient {
                /**
                 * Created on the first resource request of a load and cleared in onPageFinished.
                 */
                ProgressDialog progressDialog = null; 
                /**
                 * Becomes true once the first page finishes, so later loads never show the loading
                 * dialog again.
                 */
                Boolean loadingFinish = false;
                

				@Override
				public void onLoadResource(final WebView view, final String url) {
                    if (progressDialog == null && !loadingFinish) {
                        progressDialog = new ProgressDialog(mContext);
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                    }
                    
                }
                
                @Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Log.i("ISGWebview", "onPageStarted: " +url);
                }
 
				@Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        Log.i("ISGWebview", "shouldOverrideUrlLoading: " +url);
                        final Uri uri = Uri.parse(url);
                        if (!"https".equals(uri.getScheme()) || !String.valueOf(uri.getHost()).endsWith(".gameportal.example")) {
                                // pages off the SDK's site open in the browser, away from the JavaScript interface
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return true;
                        }
                        // Loads the allowed URL in this view itself and returns true so the
                        // WebView does not load it a second time.
                        view.loadUrl(url);
                        return true;
                }
 
				@Override
                public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                        Log.i("ISGWebview", "onPageFinished: " +url);
                        try{
                                // Dismisses only a dialog that is still showing; any error here is
                                // printed instead of being thrown out of the WebView callback.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                }
 
                                loadingFinish = true;
                        }
                        catch (final Exception exception){
                                exception.printStackTrace();
                        }
                }
        }
}
