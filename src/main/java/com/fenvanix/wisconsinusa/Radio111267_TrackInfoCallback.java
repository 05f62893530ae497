/*
 * Callback for a finished track info lookup on one captured AudioItem. It clears the activity's
 * trackInfoTask and pendingTrackInfoItem, fills the track-info fields and opens dialog 2. A null
 * trackInfo still opens the dialog, with artist, album and year empty.
 */
package com.fenvanix.wisconsinusa;

final class Radio111267_TrackInfoCallback implements TrackInfoCallback {
	final Radio111267 outer;
    final AudioItem item;

    Radio111267_TrackInfoCallback(Radio111267 radio111267, AudioItem item) {
		outer = radio111267;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		// The title comes from the item, not from the TrackInfo.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
		}
		// Shoutcast is cleared whichever branch ran.
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}
