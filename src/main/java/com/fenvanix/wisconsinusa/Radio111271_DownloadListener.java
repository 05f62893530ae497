/*
 * Passes a metadata download's outcome to Radio111271 for one item: a result shows that item's
 * track info, and two error types store the remark.
 */
package com.fenvanix.wisconsinusa;

final class Radio111271_DownloadListener implements MetadataFetchTask.DownloadListener
{
	final Radio111271 radio;
	final AudioItem item;
	Radio111271_DownloadListener(Radio111271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String remark, int type)
	{
		// only these failure types keep the remark
		if ((type != -3) && (type != -1))
		{
			// Any other error type leaves lastBadHtml as it was.
			return;
		}
		radio.lastBadHtml = remark;
	}
}
