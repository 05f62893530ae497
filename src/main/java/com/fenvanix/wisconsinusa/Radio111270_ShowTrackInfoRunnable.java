/*
 * Shows track info built only from the stored item, closing dialog 3 and opening dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111270_ShowTrackInfoRunnable implements Runnable {
	final Radio111270 outer;
	final AudioItem item;
	Radio111270_ShowTrackInfoRunnable(Radio111270 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
        // No fetched metadata exists on this path, so artist, album, year and shoutcast are
        // cleared rather than left over from an earlier item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
