package com.mivorio.dev686881.app843150;

final class TrackDownloadListener implements NowPlayingInfoTask.LoaderListener {
    private final Audio377552 audio;
    private final AudioItem item;

    TrackDownloadListener(Audio377552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.audio.handleTrackLoaded(this.item, loadResult);
    }

    @Override
    public final void onStatusChanged(String filename, int status) {
        // Only status codes -1 and -3 record the filename on the player. Every other code is
        // ignored.
        switch (status) {
            case -1:
            case -3:
                this.audio.pendingFilename = filename;
                break;
        }
    }
}
