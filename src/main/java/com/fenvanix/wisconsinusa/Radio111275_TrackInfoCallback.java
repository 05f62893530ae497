/*
 * Handles the reply to a track info request: it clears the pending request on the outer activity,
 * copies artist, album and year from the reply into it, and shows the track info dialog.
 */
package com.fenvanix.wisconsinusa;

/**
 * Receives track info.
 */
final class Radio111275_TrackInfoCallback implements TrackInfoCallback
{
	final Radio111275 outer;
	final AudioItem item;
	
	Radio111275_TrackInfoCallback(Radio111275 parent, AudioItem audioItem)
	{
		outer = parent;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null reply leaves artist, album and year as empty strings, matching the fallback in
		// Radio111275_ShowTrackInfoRunnable.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}	//	track info returned
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}	//	couldn't get track info
		// The shoutcast field is blanked on every path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	//	onTrackInfo
}	//	anonymous class implementing TrackInfoCallback
