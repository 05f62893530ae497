package com.fenvanix.wisconsinusa;

/**
 * Displays the basic track data that the audio item already holds. 
 */
final class TrackInfoFallbackRunnable 
implements Runnable {
	
	final Radio111280 radio;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(Radio111280 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Closes the dialog opened for the track info request.
		radio.removeDialog(R.id.get_track_info_from_lastfm);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		// Only the title and description come from the audio item; the other fields are cleared so
		// earlier values are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";  
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(R.id.simple_toast);
	}
}
