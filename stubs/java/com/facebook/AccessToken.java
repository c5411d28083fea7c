/*
 * Stand-in for the Facebook SDK (not the real one): an access token string and its granted permissions.
 * The current token is null when logged out; LoginManager sets it, a test may set it directly.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " permissions:" + permissions + "}";
    }
}
