package com.fenvanix.wisconsinusa;

	// Shows the track info dialog for an audio item.
	final class Radio111251_TrackInfoCallback implements TrackInfoCallback {
		
		private final Radio111251 activity;
		private final AudioItem item;
		
		Radio111251_TrackInfoCallback(Radio111251 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown, the same pairing used by
			// Radio111251_ShowTrackInfoRunnable.
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingTrack = null;
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// A null result still opens the dialog, with blank artist, album and year.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
