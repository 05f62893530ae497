/*
 * Fills the track-info fields of the Radio111253 instance from a TrackInfo lookup for one item,
 * then removes dialog 3, clears the pending task and opens dialog 2. Title and description always
 * come from the item; artist, album and year come from the TrackInfo, or are empty strings when it
 * is null.
 */
package com.fenvanix.wisconsinusa;

final class Radio111253_TrackInfoCallback
    implements TrackInfoCallback
{

    Radio111253_TrackInfoCallback(Radio111253 radio111253, AudioItem audioitem)
    {
        radio = radio111253;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio111253 radio;
    final AudioItem item;

}
