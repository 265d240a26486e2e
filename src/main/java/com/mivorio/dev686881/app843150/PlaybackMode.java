package com.mivorio.dev686881.app843150;

/**
 * How podcast episodes are played.
 */
enum PlaybackMode {
    STREAM
}
