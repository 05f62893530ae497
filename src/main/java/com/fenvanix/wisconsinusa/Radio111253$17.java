package com.fenvanix.wisconsinusa;

final class Radio111253$17
    implements Runnable
{

    Radio111253$17(Radio111253 radio111253, AudioItem audioitem)
    {
        // Shows the item's own title and description with no looked-up details.
        this$0 = radio111253;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio111253.access$5200(this$0);
        Radio111253.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Fetched fields are cleared so the dialog shows nothing left over from an earlier item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio111253.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio111253 this$0;
    final AudioItem val$item;

}
