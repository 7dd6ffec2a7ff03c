package com.solrero.education.group;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
