/*
 * Passes the metadata fetch result for one audio item to the radio screen's showTrackInfo and
 * keeps the raw text of an error in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111250_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Radio111250 radio;
    final AudioItem item;

    Radio111250_DownloadListener(Radio111250 radio1, AudioItem item2) {
        radio = radio1;
        item = item2;
    }

    @Override
    public final void onResult(ListenerStats trackresult) {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the text; other error codes are ignored.
        if (i == -3) {
            radio.lastBadHtml = s;
        } else if (i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
