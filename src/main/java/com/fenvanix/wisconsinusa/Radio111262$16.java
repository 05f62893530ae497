package com.fenvanix.wisconsinusa;

final class Radio111262$16
    implements LastFmTrackInfoCallback
{

    Radio111262$16(Radio111262 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo still opens the dialog,
        // with empty artist, album and year.
        radio.removeDialog(3);
        Radio111262.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        Radio111262.updateTrackInfoViews(radio);
        // Set before prepareTrackInfoDialog and showDialog(2) run.
        radio.showingTrackInfo = true;
        Radio111262.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final Radio111262 radio;
    final AudioItem item;
}
