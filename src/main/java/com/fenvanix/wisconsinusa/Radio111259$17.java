package com.fenvanix.wisconsinusa;

final class Radio111259$17 implements Runnable {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259$17(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; all other fields are blanked.
        activity.removeDialog(3);
        Radio111259.access$5200(activity);
        Radio111259.access$5400(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio111259.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
