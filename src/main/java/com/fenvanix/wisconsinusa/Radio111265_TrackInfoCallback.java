/*
 * Fills the owning Radio111265's track-info fields for one audio item, then shows dialog 2. Dialog
 * 3 is removed and the pending task and item are cleared first.
 */
package com.fenvanix.wisconsinusa;

final class Radio111265_TrackInfoCallback
  implements TrackInfoCallback
{

  Radio111265_TrackInfoCallback(Radio111265 radio111265, AudioItem audioitem)
  {
    outer = radio111265;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoAudioItem = null;
    outer.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  private final Radio111265 outer;
  private final AudioItem item;
}
