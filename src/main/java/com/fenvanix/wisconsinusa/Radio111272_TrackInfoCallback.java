package com.fenvanix.wisconsinusa;

final class Radio111272_TrackInfoCallback implements TrackInfoCallback {
	
	final Radio111272 this$0;
	final AudioItem val$track;

	Radio111272_TrackInfoCallback(Radio111272 r9, AudioItem audioItem) {
		this.this$0 = r9;
		this.val$track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingInfoItem = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoArtist = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
