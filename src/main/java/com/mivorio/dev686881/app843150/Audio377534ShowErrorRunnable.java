/*
 * Dismisses the owner's GETTING_TRACK_INFO dialog, then shows the unable_to_get_track_info string
 * as a long toast on the owner.
 */
package com.mivorio.dev686881.app843150;

import android.widget.Toast;

final class Audio377534ShowErrorRunnable implements Runnable {
	
	final Audio375687 owner;
	
	Audio377534ShowErrorRunnable(Audio375687 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audio375687.GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
