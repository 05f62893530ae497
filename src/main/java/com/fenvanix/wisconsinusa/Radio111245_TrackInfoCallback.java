/*
 * Fills the owner's track fields from the item and the fetched TrackInfo, using empty artist,
 * album and year when no info came back. It then clears the pending task and item, resets the
 * scroll position, and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111245_TrackInfoCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Radio111245 owner;
	
	Radio111245_TrackInfoCallback(Radio111245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
