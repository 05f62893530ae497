/*
 * Runnable for Radio111245 used with no lookup result; it removes dialog 3 and fills the screen's
 * track fields before showing dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album and year.
 */
final class Radio111245_ShowTrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Radio111245 owner;
	
	Radio111245_ShowTrackInfoRunnable(Radio111245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		// Shoutcast is blanked here as well.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The scroll position goes back to 0 for every item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
