/*
 * Receives metadata-fetch results for one audio item and shows them on the radio screen; error
 * codes -3 and -1 store their text in lastBadHtml, and other codes are ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111263_DownloadListener implements MetadataFetchTask.DownloadListener {

	final Radio111263	radio;
	final AudioItem		item;
	Radio111263_DownloadListener(final Radio111263 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(final String s, final int i) {
		switch(i)
		{
		default:
			return;

		case -3: 
		case -1: 
			radio.lastBadHtml = s;
			return;
		}
	}
}
