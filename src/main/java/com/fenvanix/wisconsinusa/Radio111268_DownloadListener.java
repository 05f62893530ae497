/*
 * Passes a metadata fetch's outcome for one AudioItem to a Radio111268: results go to
 * showTrackInfo, and only errors with code -1 or -3 store their message in mLastBad7Html, while
 * other codes are ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111268_DownloadListener
implements MetadataFetchTask.DownloadListener {
    final Radio111268 radio;
    final AudioItem item;

    Radio111268_DownloadListener(Radio111268 radio111268, AudioItem audioItem) {
        this.radio = radio111268;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        this.radio.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.radio.mLastBad7Html = message;
    }
}
