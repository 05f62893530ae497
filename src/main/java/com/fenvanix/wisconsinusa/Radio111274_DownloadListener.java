/*
 * Handles results of a metadata fetch for one AudioItem: a result is passed to the radio's
 * showTrackInfo, and some error codes store the offending line on the radio.
 */
package com.fenvanix.wisconsinusa;

final class Radio111274_DownloadListener implements MetadataFetchTask.DownloadListener {
	private final Radio111274 radio;

	Radio111274_DownloadListener(Radio111274 radio, AudioItem ai) {
		super();
		this.radio = radio;
		item = ai;
	}
	private final AudioItem item;

	@Override
	public final void onResult(ListenerStats result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String line, int size) {
		// Only codes -3 and -1 keep the line in lastBadHtml; any other code is ignored.
		switch (size) {
		case -3:
			/* fall through */
		case -1:
			radio.lastBadHtml = line;
			break;
		}
	}
}
