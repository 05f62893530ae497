package com.fenvanix.wisconsinusa;

	// Shows the track info dialog with only the audio item's own details.
	final class Radio111251_ShowTrackInfoRunnable implements Runnable {
		
		private final Radio111251 activity;
		private final AudioItem item;
		
		Radio111251_ShowTrackInfoRunnable(Radio111251 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same dialog pairing as Radio111251_TrackInfoCallback: dialog 3 is removed and dialog 2 is
			// shown.
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingTrack = null;
			// Only the item's own title and description are shown; every other field is blanked.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
