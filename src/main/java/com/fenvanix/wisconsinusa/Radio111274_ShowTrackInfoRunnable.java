/*
 * Shows the track info dialog for one item without any fetched details. It clears trackInfoTask
 * and trackInfoItem, sets title and description from the item with artist, album, year and
 * shoutcast blank, then opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111274_ShowTrackInfoRunnable implements Runnable {
	private final Radio111274 radio;

	Radio111274_ShowTrackInfoRunnable(Radio111274 radio, AudioItem ai) {
		super();
		this.radio = radio;
		item = ai;
	}
	private final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
