/*
 * Stand-in for Google Play services (not the real one): why a GoogleApiClient could not connect,
 * with an optional resolution: an Intent started for result to fix it (e.g. let the user sign in).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(new Intent(resolution), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        String name;
        switch (errorCode) {
            case SUCCESS:
                name = "SUCCESS";
                break;
            case SERVICE_MISSING:
                name = "SERVICE_MISSING";
                break;
            case SIGN_IN_REQUIRED:
                name = "SIGN_IN_REQUIRED";
                break;
            // Codes other than these three print as UNKNOWN_ERROR_CODE(n) in this stub, while the
            // real class names many more, such as NETWORK_ERROR.
            default:
                name = "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
        return "ConnectionResult{statusCode=" + name + ", resolution=" + resolution + "}";
    }
}
