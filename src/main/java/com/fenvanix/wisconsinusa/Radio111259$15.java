package com.fenvanix.wisconsinusa;

final class Radio111259$15 implements MetadataFetchTask.ResultListener {

    final Radio111259 activity;
    final AudioItem item;

    Radio111259$15(Radio111259 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        // Passes the result on together with the item it was fetched for.
        Radio111259.access$3100(activity, item, trackresult);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 store the text; other failures are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
