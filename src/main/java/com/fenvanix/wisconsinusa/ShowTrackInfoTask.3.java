package com.fenvanix.wisconsinusa;

final class ShowTrackInfoTask implements Runnable {
	private final Radio111274 radio;

	ShowTrackInfoTask(Radio111274 radio, AudioItem ai) {
		super();
		this.radio = radio;
		item = ai;
	}
	private final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfoDialog();
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
