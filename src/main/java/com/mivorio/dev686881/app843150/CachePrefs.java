package com.mivorio.dev686881.app843150;

import android.os.Environment;

/**
 * Cache settings, read without a Context.
 */
public final class CachePrefs {
    private CachePrefs() { }

    /** The cache directory is on the shared storage, which must be mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept from one visit to the next. */
    public static boolean keepCachedFiles() {
        return true;
    }

    /** Tracks are downloaded only when the listener asks. */
    public static boolean autoDownload() {
        return false;
    }
}
