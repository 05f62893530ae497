package com.fenvanix.wisconsinusa;

final class Radio111259$16 implements TrackInfoCallback {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259$16(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Radio111259.access$5200(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // Without track info, these fields are blanked, so the dialog shows only the title and
            // description.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio111259.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio111259.access$5400(activity);
        activity.showDialog(2);
    }
}
