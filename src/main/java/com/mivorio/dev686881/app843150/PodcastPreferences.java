/*
 * Reads the playback mode by name from private preferences, defaulting to STREAM; valueOf throws
 * IllegalArgumentException for a stored name matching no constant.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;

/**
 * The listener's podcast settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() { }

    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("com.mivorio.dev686881.app843150.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
