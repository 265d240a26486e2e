package com.mivorio.dev686881.app843150;

import android.media.MediaPlayer;

/**
 * A service's MediaPlayer together with what it can do with the track it plays: a live stream
 * cannot seek.
 */
final class MediaPlayerWrapper {
    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    MediaPlayerWrapper(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean hasCapability(Capability capability) {
        return !(capability == Capability.SEEK_TO && liveStream);
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
