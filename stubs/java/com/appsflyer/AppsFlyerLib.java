/*
 * Stand-in for the AppsFlyer SDK (ad attribution; not the real one). It keeps what the app gives it;
 * conversion data reach the registered listener only when the test or run playing AppsFlyer
 * calls that listener.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    public static String currencyCode;
    public static String appsFlyerKey;
    public static boolean deviceTrackingDisabled;
    public static int trackingSent;
    public static AppsFlyerConversionListener conversionListener;
    public static String customerUserId;
    public static String[] userEmails;
    public static AppsFlyerProperties.EmailsCryptType emailsCryptType;
    /** each tracked event: its name and values */
    public static final List<Object[]> events = new ArrayList<>();

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setDeviceTrackingDisabled(boolean disabled) {
        deviceTrackingDisabled = disabled;
    }

    public static void sendTracking(Context context) {
        trackingSent++;
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public static void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public static void setUserEmails(AppsFlyerProperties.EmailsCryptType type, String... emails) {
        emailsCryptType = type;
        userEmails = emails;
    }

    public static void trackEvent(Context context, String event, Map<String, Object> values) {
        events.add(new Object[] {event, values});
    }
}
