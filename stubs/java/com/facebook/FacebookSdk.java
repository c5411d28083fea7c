/*
 * Stand-in for the Facebook SDK (not the real one): keeps the application context it is initialized with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
