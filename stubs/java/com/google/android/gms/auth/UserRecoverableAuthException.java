/*
 * Stand-in for Google Play services (not the real one): an auth token could not be had, but the
 * user could fix that (e.g. by granting access).
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
