/*
 * Passes the result of a metadata fetch for one AudioItem back to the Radio111267 that owns it.
 */
package com.fenvanix.wisconsinusa;

final class Radio111267_DownloadListener implements
	MetadataFetchTask.DownloadListener {
	final Radio111267 outer;
	final AudioItem item;

	Radio111267_DownloadListener(Radio111267 myDownloadListener, AudioItem item) {
		outer = myDownloadListener;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats artistAndTitle) {
		outer.showTrackInfo(item, artistAndTitle);
	}

	@Override
	public final void onError(String html, int response) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; other error codes are ignored.
		if (response == -3 || response == -1) {
			outer.lastBadHtml = html;
		}
	}
}
