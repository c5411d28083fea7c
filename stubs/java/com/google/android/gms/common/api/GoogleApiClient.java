/*
 * Stand-in for Google Play services (not the real one): a client "connected" to Google on behalf of
 * a Google account of the device. connect() takes the first account of type "com.google" in the
 * AccountManager and reports onConnected(null); with no such account it reports
 * onConnectionFailed(SIGN_IN_REQUIRED) whose resolution starts the activity
 * "com.google.android.gms.SIGN_IN" for result (the host adds an account there and answers RESULT_OK).
 * Callbacks are posted to the main thread, as Google's are.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /** Account type of Google accounts in the AccountManager. */
    public static final String ACCOUNT_TYPE = "com.google";

    /** Action of the activity started to let the user sign in (add a Google account). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api, Api.ApiOptions options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Account account;
    private boolean connecting;
    /** Bumped by disconnect() so that a connection attempt still under way is dropped. */
    private int attempt;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public void connect() {
        if (account != null || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt) {
                    return;
                }
                connecting = false;
                ConnectionResult result = blockingConnect();
                if (isConnected()) {
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /** Connects at once, on the calling thread. */
    public ConnectionResult blockingConnect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN));
        }
        account = accounts[0];
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        account = null;
    }

    /** Signs the app out for good (Plus.AccountApi): the signed-in account leaves the AccountManager. */
    public void revokeAccessAndDisconnect() {
        if (account != null) AccountManager.get(context).removeAccountExplicitly(account);
        disconnect();
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Forgets the signed-in account and connects again. */
    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    /** The signed-in account's name (used by Plus.AccountApi); the client must be connected. */
    public String getConnectedAccountName() {
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        return account.name;
    }
}
