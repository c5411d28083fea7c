/*
 * Stand-in for Google Play services (not the real one): names an API (e.g. Plus.API) that a
 * GoogleApiClient is built with. It carries only a name; the stand-in client does not look at it.
 */
package com.google.android.gms.common.api;

public final class Api {

    /** Options an API may be added with (Plus.PlusOptions). */
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
