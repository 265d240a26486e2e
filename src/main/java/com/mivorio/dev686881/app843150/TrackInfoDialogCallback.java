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
        // Dialog 3 is removed before the info fields are rebuilt and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.clearInfoViews();
        this.audio.trackTitle = this.item.title;

        // Without track info, artist, album and genre are blanked so the previous track's values
        // do not stay visible.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.applyTrackInfo();

        // The flag is set before setUIState() so the UI reflects the info view.
        this.audio.showingTrackInfo = true;
        this.audio.setUIState();
        this.audio.showDialog(2);
    }
}
