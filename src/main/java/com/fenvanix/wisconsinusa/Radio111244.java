/*
 * The constructor hands AudioActivity the Radio111244_PlaylistManager class plus this station's
 * title string, its four track arrays (files, titles, descriptions, types) and its list-row
 * layout. Playlist get and set and the loading, expanding, saving-or-expanding and status queries
 * go straight to static methods of that manager, passing this activity where a Context is taken.
 * The last four overrides build track-info helpers: a listener, a callback and a show runnable
 * tied to one AudioItem, and an error runnable tied only to the activity.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111244 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111244 extends AudioActivity
{
    public Radio111244()
    {
        super(Radio111244_PlaylistManager.class,
                R.string.Radio111244_activity_title,
                R.array.Radio111244_track_files,
                R.array.Radio111244_track_titles,
                R.array.Radio111244_track_descriptions,
                R.array.Radio111244_track_types,
                R.layout.audio_list_row_radio111244);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111244_PlaylistManager.getLoadedPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111244_PlaylistManager.setLoadedPlaylist(playlist); }

    @Override
    boolean isManagerLoading()
    { return Radio111244_PlaylistManager.isLoadingOrExpanding(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111244_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111244_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111244_PlaylistManager.readStatus(this); }

    /**
     * A new listener is built on each call, holding this activity and the given item.
     */
    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111244_DownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new Radio111244_TrackInfoCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111244_ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new Radio111244_TrackInfoErrorRunnable(this); }
}
