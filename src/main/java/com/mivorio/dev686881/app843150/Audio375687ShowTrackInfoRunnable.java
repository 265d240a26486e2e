/*
 * Shows the owner's track info dialog for an item using only its title and description. It first
 * drops the GETTING_TRACK_INFO dialog and clears the info fetch, blanks the artist, album, year
 * and shoutcast fields, then resets the scroll and opens SHOW_TRACK_INFO.
 */
package com.mivorio.dev686881.app843150;

final class Audio375687ShowTrackInfoRunnable implements Runnable {

	final Audio375687 owner;
	final AudioItem item;
	
	Audio375687ShowTrackInfoRunnable(Audio375687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audio375687.GETTING_TRACK_INFO);
		owner.clearInfoFetch();
		
		// Build Track Info fields
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Display dialog
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio375687.SHOW_TRACK_INFO);
	}
}
