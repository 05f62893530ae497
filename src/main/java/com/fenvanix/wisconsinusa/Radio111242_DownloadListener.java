/*
 * Returns the outcome of a metadata fetch for one audio item to Radio111242. A result shows that
 * item's track info. Error codes -1 and -3 store the response in lastBadHtml, and any other code
 * is ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111242_DownloadListener
implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Radio111242 radio;
    final /* synthetic */ AudioItem audioItem;

    Radio111242_DownloadListener(Radio111242 radio111242, AudioItem audioItem) {
        this.radio = radio111242;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        this.radio.showTrackInfo(this.audioItem, listenerStats);
    }

    @Override
    public final void onError(String response, int errorCode) {
        switch (errorCode) {
            case -1: 
            case -3: {
                this.radio.lastBadHtml = response;
                return;
            }
        }
    }
}
