/*
 * Passes a metadata fetch result for one audio item to the activity for display, and stores some
 * error texts on the activity.
 */
package com.fenvanix.wisconsinusa;

final class Radio111259_DownloadListener implements MetadataFetchTask.DownloadListener {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259_DownloadListener(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats trackresult) {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text; other codes are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
