/*
 * Forwards metadata results for one audio item to its Radio111254 object; error codes -1 and -3
 * store the body tag in lastBadHtml, and every other code is ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111254_DownloadListener implements MetadataFetchTask.DownloadListener {
	final Radio111254 radio;
	final AudioItem item;
	
	Radio111254_DownloadListener(Radio111254 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		radio.onTrackInfoReady(item, stats);
	}

	@Override
	public final void onError(String bodyTag, int errorCode) {
		switch (errorCode) {
		default:
			return;

		case -3:
		case -1:
			radio.lastBadHtml = bodyTag;
			return;
		}
	}
}
