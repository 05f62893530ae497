/*
 * Runnable that fills the activity's track-info fields from the audio item alone, leaving artist,
 * album, year and shoutcast text empty, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111256_ShowTrackInfoRunnable
        implements Runnable
{
    final Radio111256 radio;
    final AudioItem item;

    Radio111256_ShowTrackInfoRunnable(Radio111256 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Clears infoTask and pendingTrackItem before the dialog opens, as the callback does.
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
