/*
 * Stand-in for Google Play services (not the real one): an OAuth 2.0 scope asked for by a
 * GoogleApiClient. It only holds the scope's URI.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
