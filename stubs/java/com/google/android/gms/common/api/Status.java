/*
 * Stand-in for Google Play services (not the real one): the outcome of a call, delivered through a
 * PendingResult. A status code of 0 (or below) is a success.
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
