package com.fenvanix.wisconsinusa;

final class Radio111272$17 implements Runnable {
	
	final Radio111272 this$0;
	final AudioItem val$track;

	Radio111272$17(Radio111272 r9, AudioItem audioItem) {
		this.this$0 = r9;
		this.val$track = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio111272.access$5200(this.this$0);
		Radio111272.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Radio111272.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
