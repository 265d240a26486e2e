/*
 * Fills the owner's track info fields when a TrackInfo lookup returns, then opens SHOW_TRACK_INFO
 * after dropping the GETTING_TRACK_INFO dialog and clearing the fetch. Title and description
 * always come from the item. Artist, album and year come from info, or are blank when info is
 * null, and shoutcast is always blanked.
 */
package com.mivorio.dev686881.app843150;

final class Audio375687TrackInfoCallback implements TrackInfoCallback {

	final Audio375687 owner;
	final AudioItem item;
	
	Audio375687TrackInfoCallback(Audio375687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio375687.GETTING_TRACK_INFO);
		owner.clearInfoFetch();
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio375687.SHOW_TRACK_INFO);
	}

}
