/*
 * Runnable for Radio111244 that closes dialog 3 and opens dialog 2, blanking artist, album, year
 * and shoutcast.
 */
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
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Empty strings replace any artist, album or year left from an earlier item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


	
}
