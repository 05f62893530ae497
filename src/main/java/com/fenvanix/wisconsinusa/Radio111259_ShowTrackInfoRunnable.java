/*
 * Runnable that swaps dialog 3 for dialog 2 on the Radio111259 activity, taking the fields it
 * shows from the item alone.
 */
package com.fenvanix.wisconsinusa;

final class Radio111259_ShowTrackInfoRunnable implements Runnable {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259_ShowTrackInfoRunnable(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; all other fields are blanked.
        activity.removeDialog(3);
        // pendingTask and trackInfoItem are cleared here just as in Radio111259_TrackInfoCallback,
        // so no lookup stays recorded as pending.
        activity.pendingTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The stored scroll offset is reset to 0 for the new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
