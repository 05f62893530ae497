/*
 * Receives track info for one AudioItem, clears the radio's pending task and item, fills the
 * radio's track info fields and shows dialog 2. Null info leaves artist, album and year empty; the
 * title and description always come from the item.
 */
package com.fenvanix.wisconsinusa;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Radio111274 radio;

	TrackInfoLoadCallback(Radio111274 radio, AudioItem ai) {
		super();
		this.radio = radio;
		item = ai;
	}
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;
		// The display starts scrolled to the top, and showingTrackInfo is set before showDialog is
		// called.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
