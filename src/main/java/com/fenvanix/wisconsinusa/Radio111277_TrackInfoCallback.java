/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into a Radio111277's
 * track-info fields. The title and description come from the item, and artist, album and year come
 * from the TrackInfo, or are empty strings when it is null. It then clears activeTask and
 * trackInfoItem, resets the scroll position and replaces dialog 3 with dialog 2, so a failed
 * lookup still shows the dialog.
 */
package com.fenvanix.wisconsinusa;

final class Radio111277_TrackInfoCallback implements TrackInfoCallback {
    final Radio111277 outer;
    final AudioItem item;

    Radio111277_TrackInfoCallback(Radio111277 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.outer.removeDialog(3);
        this.outer.activeTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
