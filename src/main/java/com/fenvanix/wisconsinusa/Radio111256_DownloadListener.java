/*
 * Listener for one item's metadata fetch that hands a result to the activity's showTrackInfo along
 * with the item, and saves some error texts in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111256_DownloadListener
        implements MetadataFetchTask.DownloadListener
{

    final Radio111256 radio;
    final AudioItem item;

    Radio111256_DownloadListener(Radio111256 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        // The item captured at construction ties the result to the item the fetch was started for.
        radio.showTrackInfo(item, listenerstats);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
