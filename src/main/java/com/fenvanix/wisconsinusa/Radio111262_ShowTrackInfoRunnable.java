/*
 * Runnable that replaces dialog 3 with dialog 2 for one captured AudioItem, using no looked-up
 * data. Before it shows the dialog, it clears the activity's pending task and item and sets
 * artist, album, year and shoutcast to empty strings.
 */
package com.fenvanix.wisconsinusa;

final class Radio111262_ShowTrackInfoRunnable
    implements Runnable
{

    Radio111262_ShowTrackInfoRunnable(Radio111262 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog with only the item's title and description.
        radio.removeDialog(3);
        // This leaves the activity in the same state as the TrackInfoCallback path.
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each newly shown item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio111262 radio;
    final AudioItem item;
}
