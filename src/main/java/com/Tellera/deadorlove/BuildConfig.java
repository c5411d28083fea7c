package com.Tellera.deadorlove;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
