/*
 * Receives the track info lookup result for one AudioItem, clears the pending lookup state on
 * Radio111264, copies the details into its track info fields and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111264_TrackInfoCallback implements TrackInfoCallback {
   final Radio111264 radio;
   final AudioItem item;

   Radio111264_TrackInfoCallback(Radio111264 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.gettingTrackItem = null;
      Radio111264 owner = this.radio;
      // The title always comes from the item, whether or not the lookup returned info.
      owner.trackInfoTitle = this.item.title;
      if (info != null) {
         owner = this.radio;
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      } else {
         // With no info, artist, album and year become empty strings, while title and description
         // still come from the item.
         owner = this.radio;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll position is reset to the top for each new result.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
