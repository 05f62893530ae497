/*
 * Callback that takes looked-up track info and fills the activity's track-info fields, with title
 * and description from the audio item and artist, album and year from the result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111256_TrackInfoCallback
        implements TrackInfoCallback
{

    final Radio111256 radio;
    final AudioItem item;

    Radio111256_TrackInfoCallback(Radio111256 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
