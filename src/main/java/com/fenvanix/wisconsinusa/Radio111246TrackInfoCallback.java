/*
 * Copies the fetched artist, album and year into the activity, using the audio item's title and
 * description, then shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111246TrackInfoCallback implements TrackInfoCallback {
	final Radio111246 radio;
	final AudioItem audioItem;
	
	Radio111246TrackInfoCallback(Radio111246 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the pending fetch cleared before the fields change.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // dialog still has text to show.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, and the scroll position is reset to the top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
