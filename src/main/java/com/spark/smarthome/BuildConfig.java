package com.spark.smarthome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
