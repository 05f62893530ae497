package com.fenvanix.wisconsinusa;

/**
 * Shows the item's track info without fetched details.
 */
final class Radio111275$17 implements Runnable
{
	final Radio111275 outer;
	final AudioItem item;
	
	Radio111275$17(Radio111275 radio, AudioItem i)
	{
		outer = radio;
		item = i;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.removeAudioService();
		outer.removeWaitDialog();
		// Fills the same fields as the TrackInfoCallback path, with empty fetched details. Keep
		// the two in step.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	//	run
}	//	anonymous class implementing Runnable
