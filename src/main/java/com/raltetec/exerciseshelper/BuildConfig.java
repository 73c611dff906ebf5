package com.raltetec.exerciseshelper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
