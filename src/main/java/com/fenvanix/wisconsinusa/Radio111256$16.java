package com.fenvanix.wisconsinusa;

final class Radio111256$16
        implements TrackInfoCallback
{

    final Radio111256 radio;
    final AudioItem item;

    Radio111256$16(Radio111256 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    /**
     * With no track info, artist, album and year become empty strings rather than null. The
     * Shoutcast field is always cleared before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio111256.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio111256.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio111256.access$5400(radio);
        radio.showDialog(2);
    }
}
