package com.fenvanix.wisconsinusa;

final class TrackResultListener implements MetadataFetchTask.ResultListener
{
    final Radio111247 radio;
    final AudioItem item;

    TrackResultListener(Radio111247 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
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
