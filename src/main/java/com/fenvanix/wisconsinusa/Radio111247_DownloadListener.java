/*
 * Listener for one Radio111247 audio item's metadata fetch: a result goes to showTrackInfo with
 * that item, and an error may store its response in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111247_DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Radio111247 radio;
    final AudioItem item;

    Radio111247_DownloadListener(Radio111247 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats result)
    {
        // Passes the item given at construction along with the result.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 record the HTML; every other code is ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            radio.lastBadHtml = badHtml;
        }
    }
}
