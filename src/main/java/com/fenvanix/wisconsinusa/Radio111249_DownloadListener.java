/*
 * Passes a metadata fetch result for one AudioItem to Radio111249.postTrackInfo; on error it
 * stores the returned HTML in lastBadHtml only for status codes -3 and -1 and ignores all others.
 */
package com.fenvanix.wisconsinusa;

final class Radio111249_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Radio111249 radio;
    final AudioItem item;

    Radio111249_DownloadListener(Radio111249 outer, AudioItem trackInfoForAudioItem) {
        radio = outer;
        item = trackInfoForAudioItem;
    }

    @Override
    public final void onResult(ListenerStats result) {
        radio.postTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorHtml, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = errorHtml;
                break;
        }
    }
}
