/*
 * Relays the outcome of one metadata fetch for a single item. A result goes to the activity's
 * showTrackInfo with that item, and an error can only store its text in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111272_DownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Radio111272 radio;
	final AudioItem item;

	Radio111272_DownloadListener(Radio111272 r9, AudioItem audioItem) {
		this.radio = r9;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		this.radio.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onError(String strError, int httpStatus) {
		// Only codes -3 and -1 keep the error text. Other failures are dropped silently.
		if (httpStatus == -3 || httpStatus == -1) {
			this.radio.lastBadHtml = strError;
		}
	}
}
