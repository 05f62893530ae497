/*
 * Listener for a MetadataFetchTask run for one captured AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, and an error may store the returned HTML on the activity.
 */
package com.fenvanix.wisconsinusa;

final class Radio111262_DownloadListener
    implements MetadataFetchTask.DownloadListener
{

    Radio111262_DownloadListener(Radio111262 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats liststats)
    {
        // The stats are shown for the item captured at construction.
        radio.showTrackInfo(item, liststats);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
        // ignored.
        switch(errorCode)
        {
            case -3:
            case -1:
                // This overwrites any earlier value, and nothing here clears it.
                radio.lastBadHtml = badHtml;
                break;

            default:
                break;
        }
    }

    final Radio111262 radio;
    final AudioItem item;
}
