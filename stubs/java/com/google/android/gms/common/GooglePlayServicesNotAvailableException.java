/*
 * Stand-in for Google Play services (not the real one): thrown when Google Play services is not
 * available at all.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
