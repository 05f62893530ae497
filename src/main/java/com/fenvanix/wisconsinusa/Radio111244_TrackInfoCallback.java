/*
 * Callback for Radio111244 that, given a lookup result, closes dialog 3, fills the track-info
 * fields from the AudioItem and the TrackInfo, and opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111244_TrackInfoCallback implements TrackInfoCallback {
	final Radio111244 radio;
	final AudioItem item;
	Radio111244_TrackInfoCallback(Radio111244 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Clears dialog 3 before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description come from the item
		// either way.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is always set empty here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription =  item.description;

		// All fields must be set before the dialog is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
