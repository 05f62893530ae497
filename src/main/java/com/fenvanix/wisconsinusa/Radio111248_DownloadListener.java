/*
 * Forwards the result of a metadata fetch for one AudioItem to a Radio111248 activity. A result is
 * shown against the item given at construction, and an error only records its message on the
 * activity.
 */
package com.fenvanix.wisconsinusa;

final class Radio111248_DownloadListener implements MetadataFetchTask.DownloadListener {
        final Radio111248 activity;
        final AudioItem item;

        Radio111248_DownloadListener(Radio111248 newActivity, AudioItem newItem) {
            activity = newActivity;
            item = newItem;
        }

        @Override
        public final void onResult(ListenerStats trackResult) {
            activity.showTrackInfo(item, trackResult);
        }

        @Override
        public final void onError(String errorMessage, int statusCode) {
            // Only these two status codes keep the error message.
            switch (statusCode) {
                case -3:
                case -1:
                    // Later errors overwrite the stored text; other codes leave the last stored
                    // value unchanged.
                    activity.lastBadHtml = errorMessage;
                    break;
                default:
                    break;
            }
        }

    }
