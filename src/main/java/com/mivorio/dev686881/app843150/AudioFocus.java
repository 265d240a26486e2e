package com.mivorio.dev686881.app843150;

/**
 * Whether a player service holds the audio focus.
 */
enum AudioFocus {
    FOCUSED,
    NO_FOCUS
}
