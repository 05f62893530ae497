/*
 * Forwards the outcome of a metadata lookup for one audio item to its Radio111257, passing each
 * result to showTrackInfo.
 */
package com.fenvanix.wisconsinusa;

/**
 * Delegate for track info lookup results.
 * 
 */
final class Radio111257_DownloadListener implements MetadataFetchTask.DownloadListener {
	private final Radio111257 radio;
	private final AudioItem item;

	Radio111257_DownloadListener(Radio111257 theRadio, 
			AudioItem item) {
		this.radio = theRadio;
        this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml; every other error code is
		// ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = message;
			break;
		}
	}

}
