package com.valtaRia.HawkeyeReport;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
