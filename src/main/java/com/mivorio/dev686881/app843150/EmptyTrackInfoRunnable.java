/*
 * Shows the track-info dialog using only the item's title and description, with the artist, album,
 * year and stream fields blanked. It first removes dialog 3 and clears the pending info fetch.
 */
package com.mivorio.dev686881.app843150;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio377552 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio377552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearInfoFetch();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// The flag is raised before showDialog so the dialog is created with it already set.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
