/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result goes to owner.showTrackInfo
 * with that item. An error with status -3 or -1 keeps its text in owner.lastBadHtml, and other
 * statuses are ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111245_DownloadListener implements MetadataFetchTask.DownloadListener {

	private final AudioItem item;
	private final Radio111245 owner;
	
	Radio111245_DownloadListener(Radio111245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = result;
			break;
			
		default:
			break;
		}
	}
}
