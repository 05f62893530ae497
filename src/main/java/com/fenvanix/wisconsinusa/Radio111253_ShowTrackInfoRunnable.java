/*
 * Opens track-info dialog 2 for one item using only its title and description, after removing
 * dialog 3 and clearing the pending info task and item. Artist, album, year and shoutcast fields
 * are blanked, and scrolling starts at the top.
 */
package com.fenvanix.wisconsinusa;

final class Radio111253_ShowTrackInfoRunnable
    implements Runnable
{

    Radio111253_ShowTrackInfoRunnable(Radio111253 radio111253, AudioItem audioitem)
    {
        radio = radio111253;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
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

    final Radio111253 radio;
    final AudioItem item;

}
