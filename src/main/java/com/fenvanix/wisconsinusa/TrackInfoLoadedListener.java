/*
 * Takes a TrackInfo lookup result, fills the Radio111243 track-info fields and then replaces
 * dialog 3 with dialog 2. Title and description always come from the AudioItem. Artist, album and
 * year come from the result, or become empty strings when the result is null.
 */
package com.fenvanix.wisconsinusa;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Radio111243 radio;
	final AudioItem item;

	TrackInfoLoadedListener(Radio111243 trackinfoex, AudioItem audioItem) {
		this.radio = trackinfoex;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
