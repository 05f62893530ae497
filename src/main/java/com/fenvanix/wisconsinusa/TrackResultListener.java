/*
 * Passes the listener stats for an AudioItem on to Radio111243.showTrackInfo. On error it stores
 * the returned HTML in lastBadHtml, but only for status codes -3 and -1; any other code is
 * ignored.
 */
package com.fenvanix.wisconsinusa;

final class TrackResultListener implements MetadataFetchTask.DownloadListener {
	final Radio111243 radio;
	final AudioItem item;

	TrackResultListener(Radio111243 trackinfoex, AudioItem audioItem) {
		this.radio = trackinfoex;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		radio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String html, int statuscode) {
		if (statuscode != -3 && statuscode != -1)
			return;
		radio.lastBadHtml = html;
	}
}
