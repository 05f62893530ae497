package com.fenvanix.wisconsinusa;

final class TrackResultListener implements TrackParser.DownloadListener {
	private final Radio111274 radio;

	TrackResultListener(Radio111274 radio, AudioItem ai) {
		super();
		this.radio = radio;
		item = ai;
	}
	private final AudioItem item;

	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String line, int size) {
		// Only sizes -3 and -1 keep the line as lastBadHtml. All other sizes are ignored.
		switch (size) {
		case -3:
			/* fall through */
		case -1:
			radio.lastBadHtml = line;
			break;
		}
	}
}
