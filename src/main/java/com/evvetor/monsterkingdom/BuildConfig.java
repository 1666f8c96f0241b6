package com.evvetor.monsterkingdom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
