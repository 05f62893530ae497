/*
 * Runnable that closes dialog 3, clears Radio111247's pending track lookup and opens dialog 2
 * showing the item's own title and description, with artist, album, year and shoutcast fields
 * blanked and scroll reset to the top.
 */
package com.fenvanix.wisconsinusa;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio111247 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio111247 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;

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
