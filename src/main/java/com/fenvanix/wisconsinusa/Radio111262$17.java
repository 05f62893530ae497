package com.fenvanix.wisconsinusa;

final class Radio111262$17
    implements Runnable
{

    Radio111262$17(Radio111262 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog with only the item's title and description. Unlike the
        // callback variant, prepareTrackInfoDialog runs before the fields are filled.
        radio.removeDialog(3);
        Radio111262.clearTrackInfo(radio);
        Radio111262.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio111262.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio111262 radio;
    final AudioItem item;
}
