/*
 * The constructor gives AudioActivity the Radio111247_PlaylistManager class along with this
 * station's title, track arrays and row layout. getSharedPlaylist and setSharedPlaylist carry the
 * playlist, and the state queries call static manager methods with this activity as Context. The
 * helper factories return TrackInfoLoadedCallback, ShowTrackInfoRunnable and
 * TrackInfoErrorRunnable, whose names carry no station prefix, plus Radio111247_DownloadListener.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111247 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111247 extends AudioActivity
{
    public Radio111247()
    {
        super(Radio111247_PlaylistManager.class,
                R.string.Radio111247_activity_title,
                R.array.Radio111247_track_files,
                R.array.Radio111247_track_titles,
                R.array.Radio111247_track_descriptions,
                R.array.Radio111247_track_types,
                R.layout.audio_list_row_radio111247);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111247_PlaylistManager.getSharedPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111247_PlaylistManager.setSharedPlaylist(playlist); }

    /**
     * This calls isLoading, whereas the Radio111244, Radio111246 and Radio111251 screens call
     * isLoadingOrExpanding here.
     */
    @Override
    boolean isManagerLoading()
    { return Radio111247_PlaylistManager.isLoading(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111247_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111247_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111247_PlaylistManager.readStatus(this); }

    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111247_DownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new TrackInfoLoadedCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new TrackInfoErrorRunnable(this); }
}
