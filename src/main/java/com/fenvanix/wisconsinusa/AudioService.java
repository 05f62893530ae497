package com.fenvanix.wisconsinusa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist of a station screen. The screens bind it to share their playlist
 * with it, and start it with the play, pause, stop, next and previous actions.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.fenvanix.wisconsinusa.audio.action.START";
    public static final String ACTION_PLAY = "com.fenvanix.wisconsinusa.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenvanix.wisconsinusa.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.fenvanix.wisconsinusa.audio.action.STOP";
    public static final String ACTION_NEXT = "com.fenvanix.wisconsinusa.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.fenvanix.wisconsinusa.audio.action.PREVIOUS";

    /** The kind of player the screens ask for; they always set 3, a radio stream */
    public int playerType;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean autoPlay;

    /**
     * A playlist manager has loaded a playlist from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager has expanded this playlist into a new instance.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a newly handed playlist starts playing by itself; the screens turn it off so that
     * the PLAY intent's track index alone decides what plays.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A track is loaded: it is preparing, playing or paused.
     */
    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    /**
     * The position in the current track in milliseconds, or -1 when none is known.
     */
    public int getCurrentPosition() {
        return -1;
    }

    /**
     * The title shown while a track plays: the current item's title, or "" without one.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void stopPlayback() {
        playbackState = PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
