/*
 * Starts the Facebook SDK and configures AppsFlyer from manifest meta-data when the application
 * process is created. Tracking is sent only after the currency code, dev key and optional tracking
 * switch are applied, and the conversion listener is registered last.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;

public class ISGameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        initialAF();
    }

    public String getMetaData(String item) {
        String result = "empty";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Returns null for a key that is absent, and "empty" only when the package lookup
            // fails.
            result = ai.metaData.getString(item);
        } catch (PackageManager.NameNotFoundException e) {}
        return result;
    }

    public Boolean getMetaDataBool(String item) {
        Boolean result = false;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean gives false for an absent key, so device tracking stays enabled
            // unless AFDeviceTrackingDisabled is true.
            result = ai.metaData.getBoolean(item);
        } catch (PackageManager.NameNotFoundException e) {}
        return result;
    }

    private void initialAF() {
        // Read CurrencyCode from metaData
        String currencyCode = getMetaData("CurrencyCode");
        AppsFlyerLib.setCurrencyCode(currencyCode);

        // Read AppsFlyerDevKey from metaData
        String afDevKey = getMetaData("AppsFlyerDevKey");
        AppsFlyerLib.setAppsFlyerKey(afDevKey);

        if(getMetaDataBool("AFDeviceTrackingDisabled")) {
            AppsFlyerLib.setDeviceTrackingDisabled(true);
        }

        AppsFlyerLib.sendTracking(getApplicationContext());
        AppsFlyerLib.registerConversionListener(this, new AFConversionListener(getApplicationContext()));
    }

}
