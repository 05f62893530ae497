package com.fenvanix.wisconsinusa;

final class Radio111272_DownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Radio111272 this$0;
	final AudioItem val$track;

	Radio111272_DownloadListener(Radio111272 r9, AudioItem audioItem) {
		this.this$0 = r9;
		this.val$track = audioItem;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		this.this$0.showTrackInfo(this.val$track, listenerStats);
	}

	@Override
	public final void onError(String strError, int httpStatus) {
		// Only codes -3 and -1 keep the error text. Other failures are dropped silently.
		if (httpStatus == -3 || httpStatus == -1) {
			this.this$0.lastBadHtml = strError;
		}
	}
}
