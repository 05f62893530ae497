package com.fenvanix.wisconsinusa;

final class Radio111253_ShowTrackInfoRunnable
    implements Runnable
{

    Radio111253_ShowTrackInfoRunnable(Radio111253 radio111253, AudioItem audioitem)
    {
        // Shows the item's own title and description with no looked-up details.
        this$0 = radio111253;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Fetched fields are cleared so the dialog shows nothing left over from an earlier item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio111253 this$0;
    final AudioItem val$item;

}
