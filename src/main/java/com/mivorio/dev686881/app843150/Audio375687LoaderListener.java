package com.mivorio.dev686881.app843150;

/**
 * Hands loader results for one item back to its owner, and keeps the URI that comes with the two
 * error statuses.
 */
final class Audio375687LoaderListener implements NowPlayingInfoTask.LoaderListener {
	
	final Audio375687 owner;
	final AudioItem item;
	
	Audio375687LoaderListener(Audio375687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onStatusChanged(String uri, int status) {
		// Statuses -3 and -1 store the URI, then fall through to the return. Every other status
		// is ignored.
		switch (status) {
			case -3:
			case -1:
				// Remember the URI reported along with an error status
				owner.lastBadHtml = uri;
			default:
				return;
		}
	}
}
