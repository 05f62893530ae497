/*
 * Replaces dialog 3 with dialog 2 on a Radio111267, filling the track info only from the item's
 * own title and description.
 */
package com.fenvanix.wisconsinusa;

final class Radio111267_ShowTrackInfoRunnable implements Runnable {
	final Radio111267 outer;
    final AudioItem item;

    Radio111267_ShowTrackInfoRunnable(Radio111267 radio111267, AudioItem item) {
		outer = radio111267;
        this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty so that values left from an earlier
		// lookup do not show.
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
