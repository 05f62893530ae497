/*
 * Adapts a MetadataFetchTask download callback to a Radio111279 screen: results go to
 * showTrackInfo for the fixed item, and some error codes store the failing URL in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class TrackDownloadListener
        implements MetadataFetchTask.DownloadListener {
    final Radio111279 outer;
    final AudioItem item;

    TrackDownloadListener(Radio111279 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        outer.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url; other codes are ignored.
        if (errorCode == -3 ||
                errorCode == -1)
            outer.lastBadHtml = url;
    }
}
