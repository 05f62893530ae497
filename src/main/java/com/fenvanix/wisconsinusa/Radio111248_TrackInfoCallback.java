/*
 * Callback for Radio111248 that turns a lookup result into the track-info dialog: it clears the
 * pending task and item, fills the title, artist, album, year, shoutcast and description fields,
 * resets the scroll and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Dialog 3 is removed before dialog 2 is shown.
 */
final class Radio111248_TrackInfoCallback implements TrackInfoCallback {
        final Radio111248 activity;
        final AudioItem item;

        Radio111248_TrackInfoCallback(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.trackInfoTitle = item.title;
            // A null TrackInfo gives empty artist, album and year, so an earlier item's values are
            // not kept.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast is always set empty here.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    }
