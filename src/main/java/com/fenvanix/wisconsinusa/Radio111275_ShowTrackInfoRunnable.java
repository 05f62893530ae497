/*
 * Clears the outer activity's pending info request, then shows track info made only from the
 * item's title and description, with every fetched field set to an empty string.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows the item's track info without fetched details.
 */
final class Radio111275_ShowTrackInfoRunnable implements Runnable
{
	final Radio111275 outer;
	final AudioItem item;
	
	Radio111275_ShowTrackInfoRunnable(Radio111275 radio, AudioItem i)
	{
		outer = radio;
		item = i;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The stored scroll offset is reset to 0 for the new info.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	//	run
}	//	anonymous class implementing Runnable
