package com.bravatro.lan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
