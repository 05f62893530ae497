package com.fenvanix.wisconsinusa;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

	final Radio111282 radio;

	final AudioItem item;

	TrackInfoDownloadListener(Radio111282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onFailed(String html, int reason) {
		// Only failure reasons -3 and -1 keep the returned HTML; every other reason is ignored.
		if (reason == -3 || reason == -1) {
			radio.lastBadHtml = html;
		}
	}

}
