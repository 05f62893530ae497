package com.fenvanix.wisconsinusa;

	// Listener for a metadata fetch started for an audio item.
	final class Radio111251_DownloadListener implements MetadataFetchTask.DownloadListener {
		
		private final Radio111251 activity;
		private final AudioItem item;
		
		/**
		 * Holds the item the fetch was started for, so results go to that item rather than
		 * whichever one is current when they arrive.
		 */
		Radio111251_DownloadListener(Radio111251 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onResult(ListenerStats listenerStats) {
			activity.showTrackInfo(item, listenerStats);
		}

		@Override
		public final void onError(String messageText, int errorCode) {
			// Only error codes -3 and -1 keep the message text.
			if (errorCode != -3 && errorCode != -1) {
				return;
			}
			activity.lastBadHtml = messageText;
		}		
	}
