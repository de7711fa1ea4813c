package com.cyriro.ble_sbw;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
