/*
 * Receives the track details for one audio item, clears the activity's pending request, copies
 * artist, album and year together with the item's own title and description into the activity's
 * track-info fields, and swaps dialog 3 for dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111262_TrackInfoCallback
    implements TrackInfoCallback
{

    Radio111262_TrackInfoCallback(Radio111262 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // When no track info came back, the three fields are set to empty strings instead of being
        // left with values from an earlier track.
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
        // Set before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio111262 radio;
    final AudioItem item;
}
