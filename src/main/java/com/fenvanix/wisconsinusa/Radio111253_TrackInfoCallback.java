package com.fenvanix.wisconsinusa;

final class Radio111253_TrackInfoCallback
    implements TrackInfoCallback
{

    /**
     * Captures the item so its title and description fill the track-info fields.
     */
    Radio111253_TrackInfoCallback(Radio111253 radio111253, AudioItem audioitem)
    {
        this$0 = radio111253;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so values from a previously shown item are
        // never displayed.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever the lookup returned.
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // All fields are set before showDialog so the dialog shows this item's data.
        this$0.showDialog(2);
    }

    final Radio111253 this$0;
    final AudioItem val$item;

}
