/*
 * Shows track info for one item from only its own title and description, blanking the other fields
 * and scroll position, after clearing the pending task and item and removing dialog 3.
 */
package com.fenvanix.wisconsinusa;

final class Radio111263_ShowTrackInfoRunnable implements Runnable {

	final Radio111263	radio;
	final AudioItem		item;
	Radio111263_ShowTrackInfoRunnable(final Radio111263 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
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
