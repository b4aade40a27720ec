package com.beldenix.tekmand;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
