/*
 * Receives the outcome of a metadata fetch: a result is passed to showTrackInfo with the audio
 * item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111246TrackResultListener implements MetadataFetchTask.DownloadListener {
	final Radio111246 radio;
	final AudioItem audioItem;
	
	Radio111246TrackResultListener(Radio111246 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the text in lastBadHtml; every other code is ignored.
		switch(i) {
		case -3:
		case -1:
			radio.lastBadHtml = s;
			break;
		case -2:
		case 0:
		case 1:
			break;
		}
	}

	@Override
	public final void onResult(ListenerStats listenerstats) {
		radio.showTrackInfo(audioItem, listenerstats);
	}
}
