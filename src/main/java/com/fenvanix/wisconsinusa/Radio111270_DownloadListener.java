/*
 * Routes metadata download results to a Radio111270: a successful result shows track info for the
 * stored item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111270_DownloadListener implements MetadataFetchTask.DownloadListener {
	final Radio111270 outer;
	final AudioItem item;
	Radio111270_DownloadListener(Radio111270 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 record the HTML; any other error changes nothing.
		if ((errorCode == -3) || (errorCode == -1))
			outer.lastBadHtml = html;
	}
}
