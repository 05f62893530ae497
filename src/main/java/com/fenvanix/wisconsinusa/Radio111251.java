/*
 * The constructor supplies AudioActivity with the Radio111251_PlaylistManager class and this
 * station's title, four track arrays and list-row layout. getCurrentPlaylist and
 * setCurrentPlaylist on that manager hold the playlist, and the loading, expanding,
 * saving-or-expanding and status queries are static manager calls passing this activity as
 * Context. Each of the last four overrides builds a fresh track-info helper: a listener, a
 * callback and a show runnable for one AudioItem, and an error runnable holding just the activity.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111251 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111251 extends AudioActivity
{
    public Radio111251()
    {
        super(Radio111251_PlaylistManager.class,
                R.string.Radio111251_activity_title,
                R.array.Radio111251_track_files,
                R.array.Radio111251_track_titles,
                R.array.Radio111251_track_descriptions,
                R.array.Radio111251_track_types,
                R.layout.audio_list_row_radio111251);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111251_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111251_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    boolean isManagerLoading()
    { return Radio111251_PlaylistManager.isLoadingOrExpanding(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111251_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111251_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111251_PlaylistManager.readStatus(this); }

    /**
     * Every call makes a new listener, so each fetch reports back with the item it was started
     * for.
     */
    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111251_DownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new Radio111251_TrackInfoCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111251_ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new Radio111251_TrackInfoErrorRunnable(this); }
}
