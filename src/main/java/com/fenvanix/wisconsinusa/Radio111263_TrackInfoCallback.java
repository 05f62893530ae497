/*
 * Receives looked-up track info for an item, clears the pending task and item, removes dialog 3,
 * fills the radio's track-info fields and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111263_TrackInfoCallback implements TrackInfoCallback {

	final Radio111263	radio;
	final AudioItem		item;
	Radio111263_TrackInfoCallback(final Radio111263 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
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
