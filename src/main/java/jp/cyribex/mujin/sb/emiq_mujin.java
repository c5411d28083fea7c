/*
 * Cordova activity that starts the WebView, gets the ISGame instance for itself and fetches the
 * plugins' default domain. It then exposes ISGameJSInterface to page scripts under that name and
 * loads the bundled index.html.
 */
package jp.cyribex.mujin.sb;

import android.os.Bundle;

import com.ZallaVio.ISGameSDK.ISGame;
import com.zallavio.plugins.PluginsMain;

import jp.cyribex.pluginUtils.ISGameJSInterface;

import org.apache.cordova.CordovaActivity;

public class emiq_mujin extends CordovaActivity {
	public static ISGame mIsGame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		mIsGame = ISGame.getInstance(this);
		PluginsMain.Plugins(this).fetchDefaultDomain();
		appView.addJavascriptInterface(new ISGameJSInterface(this), "ISGameJSInterface");
		super.loadUrl("file:///android_asset/www/index.html");
	}
}
