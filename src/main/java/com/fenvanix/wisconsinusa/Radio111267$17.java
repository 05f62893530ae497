package com.fenvanix.wisconsinusa;

final class Radio111267$17 implements Runnable {
	final Radio111267 outer;
    final AudioItem item;

    Radio111267$17(Radio111267 radio111267, AudioItem item) {
		outer = radio111267;
        this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio111267.access$5200(outer);
		Radio111267.access$5400(outer);
        outer.trackInfoTitle = item.title;
		// No track info is available here, so only the item's title and description are shown; the
		// other fields are blanked.
		outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		Radio111267.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
