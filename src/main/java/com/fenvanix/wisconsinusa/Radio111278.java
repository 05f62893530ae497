/*
 * Binds the generic AudioActivity to this station. The constructor passes the manager class and
 * resource ids. The manager methods forward to static calls on Radio111278_PlaylistManager, and
 * the four factories build the per-item listener, callback and runnables that fill and show the
 * track info dialog.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111278 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111278 extends AudioActivity
{
    public Radio111278()
    {
        // Arguments go by position, so the resource ids must stay in the order the AudioActivity
        // constructor takes them.
        super(Radio111278_PlaylistManager.class,
                R.string.Radio111278_activity_title,
                R.array.Radio111278_track_files,
                R.array.Radio111278_track_titles,
                R.array.Radio111278_track_descriptions,
                R.array.Radio111278_track_types,
                R.layout.audio_list_row_radio111278);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111278_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111278_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Forwards to isLoadingOrExpanding rather than a loading-only check.
     */
    @Override
    boolean isManagerLoading()
    { return Radio111278_PlaylistManager.isLoadingOrExpanding(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111278_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111278_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111278_PlaylistManager.readStatus(this); }

    /**
     * Each factory returns a new object bound to this activity and, where given, the item.
     */
    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111278_DownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new Radio111278_TrackInfoCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111278_ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new Radio111278_TrackInfoErrorRunnable(this); }
}
