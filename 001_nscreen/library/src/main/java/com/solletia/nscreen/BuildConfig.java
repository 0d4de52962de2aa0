package com.solletia.nscreen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
