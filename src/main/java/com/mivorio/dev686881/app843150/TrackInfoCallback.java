package com.mivorio.dev686881.app843150;

/**
 * Receives a file's tags, or null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
