/*
 * Stand-in for Google Play services (not the real one): thrown when Google Play services is not
 * usable but the user could fix that (e.g. by updating it).
 */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
