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
	public final void onStatusChanged(String uri, int status) {
		// The stream's uri is kept only for statuses -3 and -1; other statuses are ignored.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = uri;
		}
	}
}
