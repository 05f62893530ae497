package com.fenvanix.wisconsinusa;

final class Radio111272$16 implements TrackInfoCallback {
	
	final Radio111272 this$0;
	final AudioItem val$track;

	Radio111272$16(Radio111272 r9, AudioItem audioItem) {
		this.this$0 = r9;
		this.val$track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.this$0.removeDialog(3);
		Radio111272.access$5200(this.this$0);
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
		Radio111272.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio111272.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
