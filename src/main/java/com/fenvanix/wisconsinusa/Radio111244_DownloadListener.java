/*
 * Forwards a metadata fetch result for one AudioItem to radio.showTrackInfo, and for error codes
 * -3 or -1 stores the error HTML in radio.lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111244_DownloadListener implements MetadataFetchTask.DownloadListener {
	final Radio111244 radio;
	final AudioItem item;
	Radio111244_DownloadListener(Radio111244 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) 
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) 
	{
		if ((errorCode == -3) || (errorCode == -1))
			radio.lastBadHtml = errorHtml;
	}
}
