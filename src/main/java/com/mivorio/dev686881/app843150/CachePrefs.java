package com.mivorio.dev686881.app843150;

/**
 * Cache settings, read without a Context.
 */
public final class CachePrefs {
    static boolean cacheAvailable = true;
    static boolean keepCachedFiles = true;
    static boolean autoDownload = false;

    private CachePrefs() { }

    public static boolean isCacheAvailable() {
        return cacheAvailable;
    }

    public static boolean keepCachedFiles() {
        return keepCachedFiles;
    }

    public static boolean autoDownload() {
        return autoDownload;
    }
}
