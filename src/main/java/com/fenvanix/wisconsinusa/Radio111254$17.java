package com.fenvanix.wisconsinusa;

/**
 * Shows dialog 2 with only the item's title and description, without a lookup result.
 */
final class Radio111254$17 implements Runnable {
    final Radio111254 radio;
    final AudioItem item;

    Radio111254$17(Radio111254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.parseST();
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        // Cleared so values from a previous track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearUnloadableMetadataMessage();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
