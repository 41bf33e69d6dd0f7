package com.mivevel.ilandguide_kohphangan_v2;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
