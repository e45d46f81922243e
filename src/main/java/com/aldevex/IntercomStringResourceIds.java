/*
 * Raw resource ids as constants, each copied from the generated R class.
 */
package com.aldevex;

/**
 * Raw resource ids, equal to the generated R ids.
 */
public final class IntercomStringResourceIds {
    public static final int geocodecache_db = R.raw.geocodecache_db;
    public static final int home_spotter_tone = R.raw.home_spotter_tone;
}
