/*
 * Passes a metadata fetch outcome on to radio. A result is shown as track info for the stored
 * item. For error reasons -3 and -1 the returned HTML is kept in lastBadHtml, and other reasons
 * are ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111282_DownloadListener implements MetadataFetchTask.DownloadListener {

	final Radio111282 radio;

	final AudioItem item;

	Radio111282_DownloadListener(Radio111282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int reason) {
		if (reason == -3 || reason == -1) {
			radio.lastBadHtml = html;
		}
	}

}
