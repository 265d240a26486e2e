package com.mivorio.dev686881.app843150;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio377552 audioPlayer, AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Artist, album, year and shoutcast are
        // blanked because no track info is available.
        audioPlayer.removeDialog(3);
        audioPlayer.clearInfoFetch();
        audioPlayer.trackInfoTitle = audioItem.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = audioItem.description;
        audioPlayer.resetTrackInfoScroll();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }

    private final Audio377552 audioPlayer;
    private final AudioItem audioItem;
}
