package com.fenvanix.wisconsinusa;

/**
 * Dialog 3 is removed before dialog 2 is shown. The fields are reset and filled before
 * bindTrackInfo so the bound view reflects this item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio111248 activity;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.bindTrackInfo();
            activity.showingTrackInfo = true;
            activity.updateTrackInfoDialog();
            activity.showDialog(2);
        }

    }
