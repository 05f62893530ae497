/*
 * Handles track info for one audio item. It closes dialog 3, clears the pending task, copies the
 * item's title and description plus any artist, album and year into the activity, and then opens
 * dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111259_TrackInfoCallback implements TrackInfoCallback {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259_TrackInfoCallback(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
