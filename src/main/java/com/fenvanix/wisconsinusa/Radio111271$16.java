package com.fenvanix.wisconsinusa;

final class Radio111271$16 implements TrackInfoCallback
{
	final Radio111271 radio;
	final AudioItem item;
	Radio111271$16(Radio111271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Title and description always come from item. A null trackInfo still opens the dialog,
		// with artist, album and year blank.
		radio.removeDialog(3);
		Radio111271.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio111271.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		Radio111271.dismissTrackInfoProgress(radio);
		radio.showDialog(2);
	}
}
