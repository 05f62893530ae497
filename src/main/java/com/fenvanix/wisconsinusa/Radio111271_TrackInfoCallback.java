/*
 * Shows fetched track info for one item in dialog 2, after removing dialog 3 and clearing the
 * pending task and item; the title and description come from the item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111271_TrackInfoCallback implements TrackInfoCallback
{
	final Radio111271 radio;
	final AudioItem item;
	Radio111271_TrackInfoCallback(Radio111271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result blanks artist, album and year so that values from an earlier item
			// don't remain.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
