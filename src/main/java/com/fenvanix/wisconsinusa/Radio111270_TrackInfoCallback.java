/*
 * Shows fetched track info for the stored item, taking artist, album and year from the result and
 * title and description from the item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111270_TrackInfoCallback implements TrackInfoCallback {
	final Radio111270 outer;
	final AudioItem item;
	Radio111270_TrackInfoCallback(Radio111270 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        
		// A null result still opens the dialog, with those three fields blanked instead of keeping
		// earlier values.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		
        outer.showDialog(2);
	}
}
