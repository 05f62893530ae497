/*
 * Activity for one station that passes its resource IDs to AudioActivity and routes the base
 * class's hooks elsewhere. Playlist reads, writes and status checks go to static methods on
 * Radio111269_PlaylistManager. Track info requests get one of four helpers bound to this activity:
 * a download listener, a lookup callback, a fallback runnable or an error runnable.
 */
package com.fenvanix.wisconsinusa;

/**
 * Station screen for Radio111269 (AudioActivity does the work), through its PlaylistManager and its
 * track-info helper files.
 */
public class Radio111269 extends AudioActivity
{
    public Radio111269()
    {
        // The arguments must follow the AudioActivity constructor's order: the title string, then
        // the file, title, description and type arrays, then the row layout.
        super(Radio111269_PlaylistManager.class,
                R.string.Radio111269_activity_title,
                R.array.Radio111269_track_files,
                R.array.Radio111269_track_titles,
                R.array.Radio111269_track_descriptions,
                R.array.Radio111269_track_types,
                R.layout.audio_list_row_radio111269);
    }

    @Override
    Playlist managerPlaylist()
    { return Radio111269_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist)
    { Radio111269_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Passes this activity to the manager as the argument for each status query.
     */
    @Override
    boolean isManagerLoading()
    { return Radio111269_PlaylistManager.isLoadingOrExpanding(this); }

    @Override
    boolean isManagerExpanding()
    { return Radio111269_PlaylistManager.isExpanding(this); }

    @Override
    boolean isManagerSavingOrExpanding()
    { return Radio111269_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    PlaylistStatus managerStatus()
    { return Radio111269_PlaylistManager.readStatus(this); }

    /**
     * Each call returns a new listener bound to the given item, so the stats it receives are shown
     * for that item.
     */
    @Override
    MetadataFetchTask.DownloadListener statsListener(AudioItem item)
    { return new Radio111269_DownloadListener(this, item); }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item)
    { return new Radio111269_TrackInfoCallback(this, item); }

    @Override
    Runnable itemTrackInfo(AudioItem item)
    { return new Radio111269_ShowTrackInfoRunnable(this, item); }

    @Override
    Runnable noTrackInfo()
    { return new Radio111269_TrackInfoErrorRunnable(this); }
}
