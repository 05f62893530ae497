/*
 * Forwards the outcome of one metadata fetch for a single item to its activity. A result goes to
 * postTrackInfo with the item, and an error can only record its text in lastBadUrl.
 */
package com.fenvanix.wisconsinusa;

final class Radio111277_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Radio111277 outer;
    final AudioItem item;

    Radio111277_DownloadListener(Radio111277 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats paramListenerStats) {
        this.outer.postTrackInfo(this.item, paramListenerStats);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; any other code is ignored.
        if (paramInt != -3 && paramInt != -1) {
            return;
        }
        this.outer.lastBadUrl = paramString;
    }
}
