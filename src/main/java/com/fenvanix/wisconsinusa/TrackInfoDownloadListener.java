package com.fenvanix.wisconsinusa;

/**
 * Receives the downloaded track info for an audio item and hands it to the activity.  
 */
final class TrackInfoDownloadListener 
implements MetadataFetchTask.DownloadListener {
	
	final Radio111280 radio;
	final AudioItem audioItem;
	
	TrackInfoDownloadListener(Radio111280 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(ListenerStats listenerStats) {
		// Hands over the stats together with the audio item this listener was created for.
		radio.showTrackInfo(audioItem, listenerStats);
	}

	/**
	 * Only error codes -3 and -1 keep the html; other codes leave radio.lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, final int errorCode) {
		// Keep the html of the last download that failed with error code -3 or -1
		if (errorCode == -3  ||  
			errorCode == -1)
			radio.lastBadHtml = html;
	}
}
