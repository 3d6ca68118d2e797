package com.g.yunper_teacher;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
