/*
 * Stand-in for Apache Cordova 3 (not the real one): hands a plugin's result back to the page side,
 * where the test or the start example reads it (isFinished, isSuccess, getMessage).
 */
package org.apache.cordova;

import org.json.JSONArray;

public class CallbackContext {
    private final String callbackId;
    private boolean finished;
    private boolean success;
    private Object message;

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public synchronized void success(JSONArray message) {
        send(true, message);
    }

    public synchronized void error(String message) {
        send(false, message);
    }

    private void send(boolean ok, Object result) {
        if (finished) {
            LOG.e("CallbackContext", "result after the first for " + callbackId + ": " + result, null);
            return;
        }
        finished = true;
        success = ok;
        message = result;
        LOG.i("CallbackContext", callbackId + (ok ? " success: " : " error: ") + result);
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isSuccess() {
        return success;
    }

    public synchronized Object getMessage() {
        return message;
    }
}
