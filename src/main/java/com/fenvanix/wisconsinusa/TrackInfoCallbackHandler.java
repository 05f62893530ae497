/*
 * Loads looked-up TrackInfo for one audio item into the Radio111257 track-info fields, removing
 * dialog 3, clearing the pending task and item, then showing dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows received {@link TrackInfo} in the track info dialog.
 * 
 */
final class TrackInfoCallbackHandler implements TrackInfoCallback {

	private final Radio111257 radio;
	private final AudioItem item;

	TrackInfoCallbackHandler(Radio111257 theRadio, AudioItem item) {
		this.radio = theRadio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings,
        // matching the generic runnable.
        if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum =  trackInfo.album;
                radio.trackInfoYear =  trackInfo.year;
        } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum =  "";
                radio.trackInfoYear =  "";
        }
        // Shoutcast is blanked on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true; 
        radio.showDialog(2);
	}
}
