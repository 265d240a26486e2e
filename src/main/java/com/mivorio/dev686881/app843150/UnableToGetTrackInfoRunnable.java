package com.mivorio.dev686881.app843150;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. The owner's
 * track-info fields and pending fetch are left as they were.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio377552 owner;

	UnableToGetTrackInfoRunnable(Audio377552 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText
				(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
