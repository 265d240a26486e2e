package com.mivorio.dev686881.app843150;

/**
 * One entry of an audio cache map: the downloaded file's name in the cache directory, whether it
 * is downloaded, its status and its playback progress.
 */
public class CacheItem {
    /**
     * The download states the cache service sets and the playback states the screens set.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
