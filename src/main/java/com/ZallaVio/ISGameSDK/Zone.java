/*
 * Maps a language preference to a Locale, supporting only "en" and "zh_TW". setLocale applies it
 * as the JVM default, stores its string in Constants.LOCALE, and updates the context's resource
 * configuration. getLocale rebuilds the locale from that stored string.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.Locale;

public class Zone 
{
	private String TAG = "Zone";
	private Context mContext;
	private String[] support_locals = {"en", "zh_TW"};
	
	public Zone(Context context){
		this.mContext=context;
	}
	
	public void setLocale(String localeString){
		Locale locale = getLocaleFromPref(localeString);
		Locale.setDefault(locale);
		IsLog.i(TAG,"locale: "+locale.toString());
		Constants.LOCALE = locale.toString();
		Configuration config = mContext.getResources().getConfiguration();
        overwriteConfigurationLocale(config, locale);
	}
	//透過在sdk內部持有的locale值來選定Locale
	public Locale getLocale(){
		return getLocaleFromPref(Constants.LOCALE);
	}
	
	private void overwriteConfigurationLocale(Configuration config,Locale locale){
		
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
	}
	private Locale getLocaleFromPref(String prefLanguage){
		Locale locale;
		
		// Unsupported values, including null, fall back to the current default locale. For
		// example, "zh_TW" gives Locale("zh","TW"), while "fr" gives Locale.getDefault().
		if(Arrays.asList(support_locals).contains(prefLanguage)){
			String[] arr = prefLanguage.split("_");
			if(2 == arr.length)
				locale = new Locale(arr[0], arr[1]);
			else
				locale = new Locale(arr[0]);
		}else{
			locale = Locale.getDefault();
		}
		
		return locale;
	}
}
