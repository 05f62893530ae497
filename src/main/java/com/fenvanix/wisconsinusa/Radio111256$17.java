package com.fenvanix.wisconsinusa;

final class Radio111256$17
        implements Runnable
{
    final Radio111256 radio;
    final AudioItem item;

    Radio111256$17(Radio111256 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    /**
     * Fills the same fields as the track-info callback does without info: only title and
     * description are set, then dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio111256.access$5200(radio);
        Radio111256.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio111256.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
