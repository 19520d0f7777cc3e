package com.android.facAppManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
