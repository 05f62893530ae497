/*
 * Fills the Radio111243 track-info fields straight from the AudioItem and blanks artist, album,
 * year and shoutcast. It also clears the pending lookup references and resets the scroll, then
 * replaces dialog 3 with dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Same as TrackInfoLoadedListener with no lookup. Only title and description come from the item.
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
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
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
