/*
 * Fills the player's track-info fields from the AudioItem and a fetched TrackInfo, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year blank while title
 * and description still come from the item.
 */
package com.mivorio.dev686881.app843150;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    private final Audio377552 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio377552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearInfoFetch();
        this.audio.trackInfoTitle = this.item.title;

        // Without track info, artist, album and year are blanked so the previous track's values
        // do not stay visible.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the description comes from the item, not from
        // trackInfo.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();

        // The flag is set before showDialog(2), in the same order ShowTrackInfoTask uses.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
