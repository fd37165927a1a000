package com.zalberen;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
