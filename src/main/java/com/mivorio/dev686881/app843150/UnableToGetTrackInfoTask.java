/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the player
 * as the toast's context.
 */
package com.mivorio.dev686881.app843150;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    UnableToGetTrackInfoTask(Audio377552 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio377552 audioPlayer;
}
