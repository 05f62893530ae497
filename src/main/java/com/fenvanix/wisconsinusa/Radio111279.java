/*
 * Binds AudioActivity to this station the same way as Radio111278, but through
 * Radio111279_PlaylistManager's shared playlist calls. The listener, callback and error runnable
 * are built from TrackDownloadListener, TrackInfoCallbackListener and UnableToGetInfoRunnable.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111279 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111279 extends AudioActivity
{
    public Radio111279()
    {
        // Arguments go by position: manager class, title string, then the track file, title,
        // description and type arrays, then the row layout.
        super(Radio111279_PlaylistManager.class,
                R.string.Radio111279_activity_title,
                R.array.Radio111279_track_files,
                R.array.Radio111279_track_titles,
                R.array.Radio111279_track_descriptions,
                R.array.Radio111279_track_types,
                R.layout.audio_list_row_radio111279);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111279_PlaylistManager.getSharedPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111279_PlaylistManager.setSharedPlaylist(playlist); }

    /**
     * Unlike Radio111278, loading is checked with isLoading, not isLoadingOrExpanding.
     */
    @Override
    boolean isManagerLoading()
    { return Radio111279_PlaylistManager.isLoading(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111279_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111279_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111279_PlaylistManager.readStatus(this); }

    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new TrackDownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new TrackInfoCallbackListener(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111279_ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new UnableToGetInfoRunnable(this); }
}
