package com.fenvanix.wisconsinusa;

final class Radio111267$16 implements TrackInfoCallback {
	final Radio111267 outer;
    final AudioItem item;

    Radio111267$16(Radio111267 radio111267, AudioItem item) {
		outer = radio111267;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Radio111267.access$5200(outer);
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
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		Radio111267.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio111267.access$5400(outer);
		outer.showDialog(2);
		return;
	}
}
