package com.mivorio.dev686881.app843150;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio377552 audioPlayer, AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Artist, album, genre and comment are
        // blanked because no track info is available.
        audioPlayer.removeDialog(3);
        audioPlayer.clearInfoViews();
        audioPlayer.setUIState();
        audioPlayer.trackTitle = audioItem.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackGenre = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackDescription = audioItem.description;
        audioPlayer.applyTrackInfo();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }

    private final Audio377552 audioPlayer;
    private final AudioItem audioItem;
}
