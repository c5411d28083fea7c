/* Stand-in for Apache Cordova 3 (not the real one): the page's web view, a WebView with its plugin manager. */
package org.apache.cordova;

import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public final PluginManager pluginManager;

    public CordovaWebView(CordovaActivity cordova) {
        super(cordova);
        pluginManager = new PluginManager(this, cordova);
    }
}
