package com.fenvanix.wisconsinusa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist of a station screen with a MediaPlayer. The screens bind it to share
 * their playlist with it, and start it with the play, pause, stop, next and previous actions. It
 * reports its state, position, title and errors by local broadcasts, and shows a notification
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.fenvanix.wisconsinusa.audio.action.START";
    public static final String ACTION_PLAY = "com.fenvanix.wisconsinusa.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenvanix.wisconsinusa.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.fenvanix.wisconsinusa.audio.action.STOP";
    public static final String ACTION_NEXT = "com.fenvanix.wisconsinusa.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.fenvanix.wisconsinusa.audio.action.PREVIOUS";

    public static final String STATE_CHANGED = "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED = "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED";
    public static final String ERROR = "com.fenvanix.wisconsinusa.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.fenvanix.wisconsinusa.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.fenvanix.wisconsinusa.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.fenvanix.wisconsinusa.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE";

    /** The channel that AudioCacheService also posts on */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, for the static hooks the playlist managers call */
    private static AudioService instance;

    /** The kind of player the screens ask for; they always set 3, a radio stream */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean autoPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcast(POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A playlist manager has loaded a playlist from its file, on its worker thread. A running
     * service that is stopped and has no list of its own, or the same list, takes it up.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.size() > 0
                        && service.playbackState == PlaybackState.Stopped
                        && (service.playlist == null || service.playlist.matches(playlist)))
                    service.playlist = playlist;
            }
        });
    }

    /**
     * A playlist manager has expanded this playlist, as it was before expansion, into a new
     * instance. A stopped service lets go of the old instance, so the screen hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist == playlist
                        && service.playbackState == PlaybackState.Stopped)
                    service.playlist = null;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Only the actions below do anything; START is the binding intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stopPlayback();
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                releasePlayer();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                releasePlayer();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto play on, a stopped service starts the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playbackState == PlaybackState.Stopped && playlist != null
                && playlist.isValidIndex(playlist.getCurrentIndex()))
            play(playlist.getCurrentIndex());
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
        if (player == null || (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Paused))
            return -1;
        return player.getCurrentPosition();
    }

    /**
     * The current track's title while one is loaded, or "" without one.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (playbackState == PlaybackState.Stopped || item == null)
            return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops the current track and releases the player.
     */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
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

    /**
     * Plays the track at the index; the paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (index == playlist.getCurrentIndex() && playbackState == PlaybackState.Paused && player != null) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else
                player.setDataSource(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        broadcastManager.sendBroadcast(broadcast(TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on by the playlist's shuffle and repeat modes, or stops at the end
     * of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError((item != null ? item.uri : "") + " (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = broadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Stopped)
            stopForeground(true);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The notification reopens the playing screen, which then leaves playback as it is.
     */
    private android.app.Notification buildNotification() {
        Intent open = new Intent().setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getCurrentItem().description)
                .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0))
                .setOngoing(true)
                .build();
    }
}
