package com.fenvanix.wisconsinusa;

/**
 * Receives the result of a track metadata request.
 */
final class Radio111275_DownloadListener implements MetadataFetchTask.DownloadListener
{
	final Radio111275 outer;
	final AudioItem item;
	
	Radio111275_DownloadListener(Radio111275 parent, AudioItem audioItem)
	{
		outer = parent;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ListenerStats result)
	{
		outer.showTrackInfo(item, result);
	}	//	onResult
	
	@Override
	public final void onError(String responseText, int httpResponseCode)
	{
		// Only these two codes keep the response text. All other errors are ignored and no track
		// info is shown.
		if ((httpResponseCode == -3)
			|| (httpResponseCode == -1))
			outer.lastHtml = responseText;
	}	//	onError
}	//	anonymous class implementing MetadataFetchTask.ResultListener
