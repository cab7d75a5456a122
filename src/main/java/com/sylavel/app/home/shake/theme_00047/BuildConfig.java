package com.sylavel.app.home.shake.theme_00047;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
