/*
 * Callback that takes one item's lookup result, writes it together with the item's title and
 * description into the Radio111260 activity's track fields, and then shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111260_TrackInfoCallback implements TrackInfoCallback {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260_TrackInfoCallback(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
      // year blank.
      this.radio.removeDialog(3);
      // Clearing trackInfoTask and pendingTrackInfoItem ends the pending lookup, the same pair
      // that the fallback runnable clears.
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is emptied on both branches because this path never fills it from the
      // lookup result.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
