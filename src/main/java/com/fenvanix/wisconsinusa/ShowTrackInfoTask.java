package com.fenvanix.wisconsinusa;

/**
 * Same as TrackInfoLoadedListener with no lookup. Only title and description come from the item,
 * and indexes are saved before the fields change.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio111243 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio111243 trackinfoex, AudioItem audioItem) {
		radio = trackinfoex;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeTrackInfo();
		radio.saveTrackInfoIndexes();
		radio.trackInfoTitle = item.c;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		radio.setTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
