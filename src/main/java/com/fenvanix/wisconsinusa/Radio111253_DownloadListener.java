package com.fenvanix.wisconsinusa;

/**
 * Holds the item the fetch was started for, so each result is matched to that item.
 */
final class Radio111253_DownloadListener
    implements MetadataFetchTask.DownloadListener
{

    Radio111253_DownloadListener(Radio111253 radio111253, AudioItem audioitem)
    {
        this$0 = radio111253;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the returned text. Other error codes are ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(ListenerStats trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    final Radio111253 this$0;
    final AudioItem val$item;

}
