/*
 * Shows an item's track info from its own title and description alone, after removing dialog 3 and
 * clearing the pending task and item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111271_ShowTrackInfoRunnable implements Runnable
{
	final Radio111271 radio;
	final AudioItem item;
	Radio111271_ShowTrackInfoRunnable(Radio111271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		// These fields are blanked so that an earlier item's values don't show.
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
