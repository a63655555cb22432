package com.beldetra.guiyou;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
