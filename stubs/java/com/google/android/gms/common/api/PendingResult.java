/*
 * Stand-in for Google Play services (not the real one): the result of a call such as
 * Plus.AccountApi.revokeAccessAndDisconnect. The stand-in's calls finish at once, so the result is
 * already there and a callback set on it is called straight away.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
