/*
 * Receives a track-info result for one audio item, removes dialog 3, clears the activity's fetch
 * fields, and shows dialog 2 with the item's own title and description plus any fetched artist,
 * album and year.
 */
package com.fenvanix.wisconsinusa;

/**
 * Displays the fetched track info, or the audio item's own data if none was fetched. 
 */
final class TrackInfoReadyCallback 
implements TrackInfoCallback {
	
	final Radio111280 radio;
	final AudioItem audioItem;
	
	TrackInfoReadyCallback(Radio111280 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with empty strings for artist, album and year so
		// they never keep an earlier item's values.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";  
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, whatever the result holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
