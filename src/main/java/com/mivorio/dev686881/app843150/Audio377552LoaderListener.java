package com.mivorio.dev686881.app843150;

final class Audio377552LoaderListener implements NowPlayingInfoTask.LoaderListener {
	final Audio377552 owner;
	final AudioItem item;

	Audio377552LoaderListener(Audio377552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatusChanged(String html, int errorCode) {
		// The returned HTML is kept only for error codes -3 and -1; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
