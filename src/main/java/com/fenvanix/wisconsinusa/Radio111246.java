/*
 * The constructor passes AudioActivity the Radio111246_PlaylistManager class together with this
 * station's title, its file, title, description and type arrays and its row layout. The playlist
 * is read and replaced through getCurrentPlaylist and setCurrentPlaylist, and the loading,
 * expanding, saving-or-expanding and status checks are static manager calls given this activity as
 * Context. Four factory overrides create the track-info helpers; three of them bind this activity
 * to an AudioItem, and the error runnable binds the activity alone.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111246 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111246 extends AudioActivity
{
    public Radio111246()
    {
        super(Radio111246_PlaylistManager.class,
                R.string.Radio111246_activity_title,
                R.array.Radio111246_track_files,
                R.array.Radio111246_track_titles,
                R.array.Radio111246_track_descriptions,
                R.array.Radio111246_track_types,
                R.layout.audio_list_row_radio111246);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111246_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111246_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    boolean isManagerLoading()
    { return Radio111246_PlaylistManager.isLoadingOrExpanding(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111246_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111246_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111246_PlaylistManager.readStatus(this); }

    /**
     * Each call returns a new Radio111246TrackResultListener for the given item, so a result stays
     * tied to that item.
     */
    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111246TrackResultListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new Radio111246TrackInfoCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111246ShowInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new Radio111246ToastRunnable(this); }
}
