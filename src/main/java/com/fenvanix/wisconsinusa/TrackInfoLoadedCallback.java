/*
 * TrackInfoCallback that fills Radio111247's track-info fields and opens dialog 2, the same steps
 * as ShowTrackInfoRunnable except that artist, album and year come from the TrackInfo result;
 * title and description always come from the AudioItem.
 */
package com.fenvanix.wisconsinusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio111247 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio111247 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year overwritten by empty
        // strings so values from an earlier track don't carry over.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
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
