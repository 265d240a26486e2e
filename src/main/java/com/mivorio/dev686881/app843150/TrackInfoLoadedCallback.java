/*
 * Receives a track-info lookup result and shows dialog 2 after removing dialog 3. Artist, album
 * and year come from the result, or are blanked when the result is null. The title and description
 * always come from the item, and the stream field is always blank.
 */
package com.mivorio.dev686881.app843150;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio377552 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio377552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.clearInfoFetch();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream field is cleared even when a result arrived, so no value from an earlier
		// track carries over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
