package com.fenvanix.wisconsinusa;

final class Radio111244_ShowTrackInfoRunnable implements Runnable 
{
	final Radio111244 radio;
	final AudioItem item;
	Radio111244_ShowTrackInfoRunnable(Radio111244 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Fallback with no lookup data: only the title and description come from the item.
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are assigned before the text is rebuilt from them.
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


	
}
