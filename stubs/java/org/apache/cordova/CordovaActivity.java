/*
 * Stand-in for Apache Cordova 3 (not the real one): an activity holding the page's web view and
 * the plugin manager that runs the page's exec calls.
 */
package org.apache.cordova;

import android.app.Activity;

public class CordovaActivity extends Activity implements CordovaInterface {
    public CordovaWebView appView;

    public void init() {
        appView = new CordovaWebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) init();
        appView.loadUrl(url);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
