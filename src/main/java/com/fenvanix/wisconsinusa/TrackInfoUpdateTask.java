/*
 * Drops any pending track-info fetch on the activity: it closes dialog 3, clears the task and item
 * references, blanks the artist, album, year and shoutcast fields, then opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows the item's own title and description without fetched info.
 */
final class TrackInfoUpdateTask implements Runnable {
        final Radio111248 activity;
        final AudioItem item;

        TrackInfoUpdateTask(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            // All fields are set before showDialog, so they are in place when dialog 2 is shown.
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    }
