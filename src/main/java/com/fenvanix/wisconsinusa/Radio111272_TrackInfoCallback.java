/*
 * Takes the result of a track info lookup for one item and shows it. The lookup state is cleared,
 * title and description come from the item, and artist, album and year come from the result when
 * there is one.
 */
package com.fenvanix.wisconsinusa;

final class Radio111272_TrackInfoCallback implements TrackInfoCallback {
	
	final Radio111272 radio;
	final AudioItem item;

	Radio111272_TrackInfoCallback(Radio111272 r9, AudioItem audioItem) {
		this.radio = r9;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			// A null result blanks these three, so values from an earlier track do not stay on
			// screen.
			this.radio.trackInfoYear = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoArtist = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
