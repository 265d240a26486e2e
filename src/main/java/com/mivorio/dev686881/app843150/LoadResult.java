package com.mivorio.dev686881.app843150;

/**
 * A live stream's status, as its server's 7.html page gives it.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** No stream data: the one shared instance, compared by reference. */
    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
