/*
 * Stand-in for Google Play services (not the real one): hands out the OAuth token of a Google
 * account. The token is the one the AccountManager holds for the account of type "com.google" with
 * the given name, under the scope string as its auth token type.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    throw new GoogleAuthException("No token for " + accountName + " and " + scope);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername: " + accountName);
    }
}
