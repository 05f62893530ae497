/*
 * Runnable that replaces dialog 3 with dialog 2 for one captured AudioItem, using no looked-up
 * track data.
 */
package com.fenvanix.wisconsinusa;

final class Radio111265_ShowTrackInfoRunnable
  implements Runnable
{

  Radio111265_ShowTrackInfoRunnable(Radio111265 radio111265, AudioItem audioitem)
  {
    outer = radio111265;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description, with every other field blank.
    outer.removeDialog(3);
    // Clearing trackInfoTask and trackInfoAudioItem matches the TrackInfoCallback path, so both
    // paths leave the activity in the same state.
    outer.trackInfoTask = null;
    outer.trackInfoAudioItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The scroll offset restarts at 0 for each newly shown item.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  private final Radio111265 outer;
  private final AudioItem item;
}
