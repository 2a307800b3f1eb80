package com.lansatia.dismount;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
