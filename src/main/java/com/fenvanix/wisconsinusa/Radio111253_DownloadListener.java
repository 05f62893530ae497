/*
 * Receives the outcome of a metadata fetch for one AudioItem and passes it to the Radio111253
 * instance: results go to showTrackInfo, and error codes -1 and -3 keep the message in
 * lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111253_DownloadListener
    implements MetadataFetchTask.DownloadListener
{

    Radio111253_DownloadListener(Radio111253 radio111253, AudioItem audioitem)
    {
        radio = radio111253;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(ListenerStats trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    final Radio111253 radio;
    final AudioItem item;

}
