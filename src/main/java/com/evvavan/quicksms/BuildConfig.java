package com.evvavan.quicksms;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
