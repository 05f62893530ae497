/*
 * Shows a radio playlist in a RecyclerView with a play, pause and stop bar, and drives a bound
 * AudioService by sending it action intents. The playlist is either built at once from resource
 * arrays or loaded and expanded in the background by Radio111262_PlaylistManager, whose local
 * broadcasts replace the playlist field and hand it to the service. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so service messages reach the UI only
 * between those two callbacks. Context menu actions open a track info dialog filled by background
 * tasks, share text, queue downloads, or set a ringtone behind permission checks. Several pending*
 * fields carry state across dialogs, tasks, permission results and recreation.
 */
package com.fenvanix.wisconsinusa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A list Activity that plays a live audiocast.
 */
public class Radio111262 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /** Parent reachability info used for action bar. */
    private static ParentReachability activityHelper =
            new ParentReachability();

    /** Keeps track of context menu request code for SAVE/WRITE_EXTERNAL_STORAGE permission request. */
    private int pendingRequestCode = -1;
    /** Keeps track of the list position for SAVE/WRITE_EXTERNAL_STORAGE permission request. */
    private int pendingRingtoneType = -1;

    /** The playlist shown in the list. */
    private Playlist playlist;
    /**
     * Starts at -1; onCreate replaces it with StationUtils.getStationId(this) on the first pass,
     * and the share paths pass it to StationUtils.getStationName when no item text is available.
     */
    int defaultColor = -1;
    /** The type of player used by this activity. */
    private PlayerType playerType = PlayerType.STREAM;

    /** A Toast reference reused for status messages. */
    private Toast toast = null;
    /** The color to use for various UI text labels. */
    private int textColor = 0xdfffffff;
    /** The icon tint color, may be different than textColor. */
    private int tintColor = 0xdfffffff;
    /** Background color of the player controls. */
    private int toolbarColor;

    /**
     * True from onServiceConnected until the connection drops or onStop unbinds; onClick and the
     * receivers test audioService itself rather than this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. With serviceBound it keeps onStart
     * from binding twice, and it makes onStop unbind even when the connection callback has not
     * arrived yet.
     */
    private boolean serviceBinding = false;

    /** Flag indicating whether a track can be set as ringtone. */
    private boolean ringtoneAllowed = false;
    /** Flag indicating whether a track can be set as notification sound. */
    private boolean notificationSoundAllowed = false;
    /** Flag indicating whether a track can be set as alarm sound. */
    private boolean alarmSoundAllowed = false;
    /** Flag indicating whether a track can be shared from the context menu. */
    private boolean shareAllowed = true;
    /** Flag indicating whether Share menu item is visible. */
    private boolean shareMenuVisible = true;

    /** Toggles the visibility of the current time while paused. */
    private boolean progressBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity, the main thread. Task callbacks use it to move dialog changes onto that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /** Index of a track to automatically start after an Activity restart. */
    private int autoPlayTrack = -1;

    /** The list view of our songs. */
    protected RecyclerView recyclerView;
    /** The layout manager for the list view. */
    protected LinearLayoutManager layoutManager;

    /** Set if Activity should start playing when ready for the first time. */
    private boolean autoPlayOnStart;

    /** True after data was supplied to onRetainCustomNonConfigurationInstance(). */
    private boolean configurationRetained;
    /** The refresh menu item currently in Action Bar. */
    private MenuItem refreshMenuItem;
    /** True if the playlist can be expanded by the PlaylistManager. */
    private boolean playlistExpandable;
    /** True if the progress bar should be shown when the Action Bar is ready. */
    private boolean progressWhenReady;
    /** True if the refresh menu item should be visible in the Action Bar. */
    private boolean needRefreshAction;

    /** BroadcastReceiver for PlaylistManager messages sent to this activity by PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** BroadcastReceiver for AudioService messages sent to this activity. */
    private AudioServiceReceiver audioServiceReceiver;
    /** BroadcastReceiver for SetRingtoneService messages sent to this activity. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** LocalBroadcastManager instance for registering receivers. */
    private LocalBroadcastManager localBroadcastManager;
    /** Reference to the AudioCacheService instance. */
    private AudioCacheService audioCacheService;
    /** Keeps track of whether this activity was bound to AudioCacheService. */
    private boolean audioCacheBound;
    /**
     * Cleared to null when the cache service disconnects, so a stale loader handle is not kept
     * past the connection.
     */
    private CacheServiceHandle pendingLoader;
    /** Task that makes sure the cache state flags are consistent with downloaded files. */
    private CacheSyncTask cacheSyncTask;

    /** Reference to the AudioService instance. */
    private AudioService audioService;

    /** TextView for the name of the current track. */
    private TextView trackTitleView;
    /** Displays current listening status. */
    private String statusText;
    /** Play button. */
    private ImageButton playButton;
    /** Pause button. */
    private ImageButton pauseButton;
    /** Stop button. */
    private ImageButton stopButton;
    /** TextView for the current progress time. */
    private TextView timeCurrentView;

    /** SeekBar for locating position within a track. */
    private SeekBar seekBar;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;
    /** Contents of the dialog title. */
    String trackInfoTitle;
    /** Contents of the dialog album entry. */
    String trackInfoAlbum;
    /** Contents of the dialog artist entry. */
    String trackInfoArtist;
    /** Contents of the dialog year entry. */
    String trackInfoYear;
    /** Contents of the dialog shoutcast entry. */
    String trackInfoShoutcast;
    /** Contents of the dialog description entry. */
    String trackInfoDescription;
    /** Scroll position of the description in the dialog. */
    int trackInfoScrollY;
    /** List item we are getting additional info for. */
    AudioItem pendingTrackItem;
    /** Task that asynchronously gets additional track information. */
    TrackInfoTask pendingTask;
    /** Stores URL corresponding to the HTML last determined to have no info. */
    volatile String lastBadHtml;
    /** Holds a reference to the dialog's inflated view. */
    private View trackInfoView;

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when AudioService binds. It first redraws the bar, then reconciles the activity's
        // playlist with the one the service holds, and last applies any pending auto play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the running service; the cast
            // assumes the connection was made to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // refreshPlaybackUi returns early unless the service is playing a playlist that
            // matches this one, so this only redraws when the service was already busy with this
            // list.
            refreshPlaybackUi();
            // Check if the service is paused and update the UI.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service gets the blinking time display at once, without waiting for a
                // STATE_CHANGED broadcast.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching non-empty playlist, the activity
                    // adopts the service's instance, so the current index and playback state shown
                    // in the list come from the service rather than from the freshly built copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this class puts in every PLAYER_TYPE
                        // extra and assigns before each hand-off to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Notify the current adapter that the playlist loaded by AudioService is ready.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // An empty or missing service playlist is replaced with this activity's
                    // playlist, so a later play intent has a list to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto play may start only when the service is stopped, or paused on some other
                // playlist. For example, a service paused on this same list gives false, so
                // reopening the screen does not restart the track the user paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent wins over the generic
                // start-at-0 rule. Both markers are cleared either way, so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Fresh launches not opened from a notification play track 0, subject to the same
                // canAutoPlay test.
                if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService(). */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection: serviceRef yields the AudioCacheService
            // instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is merged first and this activity's own cache file is selected
            // after, so later lookups go to the per-activity cache.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111262_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect the cache calls in onContextItemSelected see audioCacheBound
            // false, and paths that test audioCacheService fall back to sending intents.
            audioCacheBound = false;
            pendingLoader = null;
        }
    };

    /** Runs periodically while paused, which causes the current time to blink. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the visibility chosen by the flag before flipping it, so successive
        // ticks alternate VISIBLE and INVISIBLE. Nothing happens while the time view has not been
        // looked up yet.
        @Override
        public final void run() {
            int visibility;
            if (timeCurrentView != null) {
                if (progressBlinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /** Runs every second while playing to update the progress. */
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position and shows it on the seek bar if one was found, else only in
        // the time text.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then reads 0:00 while
                    // the seek bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so the loop ends on its own after a pause or stop.
                    // refreshPlaybackUi starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles the player bar and the indicator views by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so that TRACK_INDEX
                    // refers to it. The index is the playlist's current one, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local selection moves and the list is redrawn, and
                // without a playlist a toast reports the error.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int errorRes = R.string.error_no_playlist;
                    Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors the previous-track branch; the local advance is tagged MANUAL.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int errorRes = R.string.error_no_playlist;
                    Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from any such mode gives
                // SEQUENTIAL and a tap from SEQUENTIAL gives SHUFFLE.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing
                // playlist or mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index and the group id picks the action. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu. An id of -1 or an unknown group goes to the
     * superclass, and every listed group returns true even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two grants in order. When system settings can already be
                // written, the flow goes straight to the storage permission; otherwise it first
                // asks for settings access. Both paths store the group and index in the pending
                // fields for the callbacks.
                case 1: // Ringtone group.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestSavePermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;
                case 2: // Notification sound group.
                    if (notificationSoundAllowed) {
                        if (canWriteSettings())
                            requestSavePermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;
                case 3: // Alarm sound group.
                    if (alarmSoundAllowed) {
                        if (canWriteSettings())
                            requestSavePermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;
                // The share text comes from describeItem. Empty text falls back to listening_to
                // with the station name, and a null playlist or item shows a toast with no share
                // sheet.
                case 4: // Share group.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String headerText = describeItem(audioItem);
                                if (headerText.length() == 0)
                                    headerText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, headerText);
                            } else {
                                int errorRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorRes = R.string.error_no_playlist;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // Track info group.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Remembers the item and shows dialog 3, the progress spinner;
                            // onPrepareDialog for id 3 starts the fetch that later replaces it
                            // with dialog 2.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play, only for downloadable items that are not live streams. It
                // builds a play intent for AudioService and wraps it in a PendingIntent that the
                // cache service fires when the download completes.
                case 11: { // Play group.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Otherwise an equal intent with the same code
                            // and flags 0 would return the existing PendingIntent instead of a new
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist playlistPlayedFrom = playlist;
                            String filename = audioItem.title;
                            Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                            if (playlistPlayedFrom != null)
                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlistPlayedFrom.id);
                            // The manager prefix and the playlist id travel with the play intent
                            // so the receiving service can tell which playlist manager and list
                            // the index belongs to.
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio111262_PlaylistManager.getPrefix());
                            if (filename != null && !filename.isEmpty())
                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", filename);
                            // A second PendingIntent lets the receiver reload this activity's
                            // playlist file through the playlist manager if it no longer holds the
                            // list.
                            Intent loadIntent = Radio111262_PlaylistManager.createLoadIntent(this, "Radio111262_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise a DOWNLOAD intent carries the same URI, an AUTOPLAY
                                // flag and the play PendingIntent, and starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int errorRes = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: the same checks as group 11, but AUTOPLAY is false and no play
                // intent is attached.
                case 12: // Download group.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none, nothing is sent and the menu
                // still reports handled.
                case 13: // Cancel download group.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the item at the given index through playTrack.
                case 14: // Play group.
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service is on this playlist and the chosen
                // index is its current track, so a menu on some other row cannot pause the playing
                // one.
                case 16: // Pause group.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop group.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Clearing the cache of the track that is playing stops playback before its cached
                // length is set to 0. Any other track is only reset when the cache service is
                // bound. The list is redrawn only if something changed.
                case 18: { // Clear cache group.
                    if (audioService != null && playlist != null) {
                        boolean act = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setLength(playlist.getUri(id), 0);
                            act = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setLength(playlist.getUri(id), 0);
                            act = true;
                        }
                        if (act) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Delete works with or without a bound cache service; without one a DELETE intent
                // with the item URI is sent.
                case 19: // Delete group.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111262_activity_title);

        // Replace the stub with our radio controls version.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the radio controls layout. An inflated id of -1 (View.NO_ID)
            // lets the inflated root keep its own id from that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up the player bar.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = StationUtils.getStationId(this);

        // See if the user was viewing track info dialog prior to rotation.
        boolean wasShowingTrackInfo = false;
        // Restore previous state, if any.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress before recreation. It
            // counts as showing track info when choosing the playlist's max age below.
            if (pendingTrackItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once so the bar shows the old status before the service
            // reconnects.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation the same
            // intent is still attached, and reading it again would restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that did not come from a notification plays track 0 by itself.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Initialize the adapter for the list.
        if (!Radio111262_PlaylistManager.isExpanding(this)) {
            // Load playlist from resources to check what is the location of the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111262_track_types, R.array.Radio111262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load request carries a max age of 0 ms while track info was showing or
                // pending, otherwise 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built here at once from the four resource
                // arrays. Shuffle comes from preferences and repeat is OFF, and the list is
                // attached right away with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio111262/radio_playlist_482859_504518_111262";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio111262_track_files,
                        R.array.Radio111262_track_titles, R.array.Radio111262_track_descriptions,
                        R.array.Radio111262_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else { // We were previously expanding the playlist.
            if (savedInstanceState == null) {
                // Load playlist from resources to check what is the location of the playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111262_track_types, R.array.Radio111262_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio111262_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // We want to change the media stream volume (vs. call volume, ringtone, etc).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info dialog.
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Dismissing by OK or by cancel clears the flag, so a
                                        // later save does not restore the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: { // Getting track info progress dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and forgets the item.
                // removeDialog discards the dialog, so the next showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show the share menu item.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Hide the share menu item.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (progressWhenReady) is applied now that
            // refreshMenuItem is known.
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch with interruption, drops the pending item, and releases the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle Action Bar item clicks here.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                int resId = R.string.no_current_track;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode without a toast and report unhandled, so the
                // superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.refresh: {
                // Saves the scroll position first, then restarts expansion; the spinner appears
                // through updateRefreshItem inside expandPlaylist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String headerText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        headerText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (headerText.length() > 0)
                            headerText += " ";
                        headerText += currentItem.uri;
                    }
                } else {
                    // Without a service track, the local current item is described. Any empty
                    // result falls back to the station name below, so the share sheet always opens
                    // with some text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        headerText = describeItem(currentItem);
                    }
                }
                if (headerText.length() == 0)
                    headerText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, headerText);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        if (handled)
            return true;
        else if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current list state to shared preferences.
        savePlaylistState();

        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, statistics, description) is shown only when its
            // text is non-empty; otherwise its heading, rule and text are all GONE. The title
            // falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                // Update the artist lines with the current values.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Update the album lines with the current values.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                // Update the year lines with the current values.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                // Update the shoutcast lines with the current values.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                // Update the description lines with the current values.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the description's scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text was just set and the
                            // ScrollView has not been laid out; scrolling at once would be clamped
                            // to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams get listener statistics from MetadataFetchTask. A URL equal to
                // lastBadHtml skips the network and shows the dialog with empty statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        // Save the item we are requesting.
                        pendingTrackItem = audioItem;
                        // Create the callback instance.
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(ListenerStats stats) {
                                showTrackInfo(audioItem, stats);
                            }
                        };
                        // Configure and start the task.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    // Save the item we are requesting.
                    pendingTrackItem = audioItem;
                    // Create the callback instance.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The fetched info is handed to Radio111262_TrackInfoCallback together
                            // with this activity and the item.
                            new Radio111262_TrackInfoCallback(Radio111262.this, audioItem).onTrackInfo(info);
                        }
                    };
                    // Bundled assets are opened as a file descriptor relative to the playlist
                    // folder, for example folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Configure and start the task.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the spinner is removed through a posted runnable, after the
                // dialog finishes being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Call method again to complete task.
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Call method again to complete task.
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Call method again to complete task.
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio111262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Get the current scroll position.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if necessary.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent configIntent =
                    new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            configIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(configIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service intents.
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive; the receiver filters on isPlaybackActive before acting.
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for set ringtone service intents.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register for playlist manager messages.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws the bar with whatever service reference is held; refreshPlaybackUi returns early
        // when there is none or it plays another list.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to a file in private storage on stop.
        if (playlistExpandable) {
            if (!Radio111262_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister our audio service broadcast receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title and seek bar views makes the next use look them up again. It
        // also lets refreshPlaybackUi rewrite the title, since it only sets it while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int accentColor) {
        if (normalColor != -1) {
            toolbarColor = normalColor;
            LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
            if (l != null)
                l.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handles onClick event for a list item. */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Sets up context menu based on information stored in the ViewHolder. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int highlightIndex) {
        if (playlist != null && playlist.isValidIndex(highlightIndex)) {
            AudioItem audioItem = playlist.getItem(highlightIndex);
            if (audioItem != null) {
                /* Set the menu header based on the selected list item. */
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, highlightIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, highlightIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, highlightIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, highlightIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, highlightIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text and wraps it in the listening_to string. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", and a streamable item adds a space and its
     * URL. Without a title the URL alone is used; with neither, the result is empty.
     */
    private String describeItem(AudioItem item) {
        String headerText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fills the brackets from whichever of artist, album and year are present, joined
                // by ", ". For example, artist "A" and year "1999" give "Song (A, 1999)", and
                // album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri())
                    headerText = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    headerText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    headerText = item.uri;
            }
        }
        // Empty text stays empty rather than being wrapped, which lets callers detect it and fall
        // back to the station name.
        return headerText.length() > 0 ? getString(R.string.listening_to, headerText) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the allowed age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts an expansion in
     * the second case.
     */
    private void loadPlaylist(long expirationMilliseconds) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.LOAD", null,
                this, Radio111262_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111262_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);
        startService(intent);
    }

    /**
     * Records the menu group and index, then makes sure WRITE_EXTERNAL_STORAGE is granted. Once it
     * is, setRingtoneFromItem runs with the matching RingtoneManager type; the group number
     * doubles as the permission request code.
     */
    private void requestSavePermission(int menuItem, int id) {
        pendingRequestCode = menuItem;
        pendingRingtoneType = id;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains it first. OK requests the
            // permission with pendingRequestCode, while Cancel or back clears both pending fields
            // and ends the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue with the permissions request.
                                ActivityCompat.requestPermissions(Radio111262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel task.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel task.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // Contextual text not needed. Just request permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItem);
            }
        } else {
            // Permission was already granted. We can continue with the task without having to wait.
            switch (menuItem) {
                case 1:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * False for a null URL or for the URL last marked as having no info, so that stream is not
     * queried again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Can be called from task callbacks. Pending state is cleared at once, and the dialog swap is
     * posted to the handler: the spinner (3) is removed, the fields are filled, scroll is reset to
     * the top, and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Fills the track info dialog contents from the item and its listener statistics. */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats) {
        // Fills the dialog fields used by onPrepareDialog. Artist, album and year are always
        // cleared, so those sections stay hidden.
        String shoutcastInfo;
        // ListenerStats.empty() is compared by reference; fetches that fail or are skipped pass
        // exactly that value, giving the title-only branch.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line, for example "Station", line
            // separator twice, then "Tune".
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // Any non-zero streamStatus counts as online. The next lines append the listener
            // counts (current and unique, peak, max) and the bitrate, each on its own line.
            shoutcastInfo = (stats.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** Stores the shuffle mode in the playlists and preferences. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /** Stores the repeat mode in the service, the playlist and preferences. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast instance is created lazily and reused, with only its text replaced before each
     * show; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Shows a dialog requesting permission. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for setupPlaylistView to
     * scroll back to, plus the playlist's playback state and current index. These go to the
     * activity-private preferences, not the file from getPrefs.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /** Returns shared preferences for internal state save/restore. */
    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
        // activity-private scroll state.
        String prefsName = "com.fenvanix.wisconsinusa.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one the mode comes from the local playlist, then from the
     * service, else SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /** Returns true if the service is playing the playlist shown here. */
    private boolean isPlaybackActive() {
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            return playlist.matches(activePlaylist);
        } else {
            return false;
        }
    }

    /** Returns true if the cached file with the given name exists on disk. */
    private boolean isCachedFileOnDisk(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * when the service plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the activity's own playlist object, only the
                // playback state is copied and no index is searched.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is kept if its item is the one the service is playing.
                    // Otherwise the playing item is located in the new list by item, then by URI.
                    // For example, an item that moved from index 3 to 5 is found at 5, and -1
                    // leaves the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * WRITE_SETTINGS needs explicit user approval from Android 6.0 (API 23, M) on; earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        // Determine if we can write the ring tone without user intervention.
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;
        return canWriteSettings;
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package. Request code 50 brings the result to onActivityResult, which resumes with the
     * storage permission.
     */
    private void requestWriteSettingsPermission(int menuItem, int id) {
        pendingRequestCode = menuItem;
        pendingRingtoneType = id;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Continue with the permissions request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel task.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Cancel task.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /** @return true if the device has telephony service. */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null)
            hasService = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    /** Updates action bar with progress spinner, or defers it until the menu is ready. */
    private void updateRefreshItem() {
        boolean needProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        } else {
            needProgress = true;
        }
        progressWhenReady = needProgress;
    }

    /** Hides action bar progress spinner and restores default refresh icon. */
    private void hideRefreshItem() {
        // Collapses the progress view and drops any deferred request, so a later menu rebuild does
        // not show a stale spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /** Starts blinking the current time. */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /** Stops blinking the current time and leaves it visible. */
    private void stopBlinking() {
        // Stops only when the time view exists, and forces it visible, since the timer may have
        // stopped on an invisible tick.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Resets the seek bar and the current time. */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Updates UI based on the current state of playback.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaybackActive())
            return;
        if (audioService.hasCurrentTrack()) {
            // The title is only written while the view is unresolved, after onStop or playTrack
            // cleared it; otherwise the now-playing broadcasts keep it current.
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressRunnable, 1000);
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Shows the pause button while this playlist is playing, else the play button. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays this playlist; in every other case the play
        // button is visible.
        final boolean showPause = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Shows the current playback time. */
    private void setTimeText(String currentTime) {
        // Looks the view up on first use, so it also works after onStop has dropped references or
        // before the controls exist.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is saved across recreation and compared with the no_track string by the
     * receivers, so it is updated even when no view is found.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** Applies the text and tint colors to the player controls. */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            textColor = accentColor;
        }

        tintColor = textColor;
        // Get the base toolbar color for icons.
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
            }
        }

        ImageView iv;

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the same color.
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(textColor);

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts the PlaylistManager to expand the playlist asynchronously.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111262_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio111262/radio_playlist_482859_504518_111262";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Save the playlist being built so it will be immediately available to the expanding manager.
        Radio111262_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111262_track_files);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111262_track_titles);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111262_track_descriptions);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111262_track_types);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111262_playlist.json");
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshItem();
    }

    /** Attaches the playlist to the list view and starts auto play if requested. */
    private void setupPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111262));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending start request it returns before clearing anything, leaving
                // autoPlayOnStart unchanged.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /** Asks the service to play the track at the given position. */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * @param mode one of the RingtoneManager type constants.
     */
    private void setRingtoneFromItem(int adapterPosition, int mode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(adapterPosition))
                    item = playlist.getItem(adapterPosition);
                if (item != null) {
                    // Check if it is okay to set this item as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", mode);
                    startService(intent);
                } else {
                    int errorRes = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorRes = R.string.error_no_playlist;
                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
            }
        } else {
            // Blocked by having no external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int tonemode) {
        int resId;
        switch (tonemode) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + tonemode);
        }
        return getString(resId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If we can now write settings, perform the pending request; otherwise clear it.
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            } else {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestSavePermission(pendingRequestCode, pendingRingtoneType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts Radio111262_PlaylistManager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.SAVE", null, this,
                Radio111262_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111262_playlist.json");
        Radio111262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Receives messages from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives messages from PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist: the service takes the new list only if it had none or was on
                // this one.
                boolean setNewList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio111262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the saved shuffle mode, keeps the
                    // service's position through syncServicePlaylist, is shown, and is saved
                    // again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (setNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Check if the service is paused and update the UI.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or outdated file falls back to rebuilding the playlist from resources.
            if ("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for a loaded list, but with no explicit save, since the expand
            // request asked the manager to save; the spinner is then hidden.
            if ("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setNewList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio111262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (setNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by hiding the spinner.
                String statusName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receives messages from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives messages from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED
         * updates the bar and redraws the list, POSITION_CHANGED moves the time,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets progress to 0:00, so the bar
                    // reflects the new track before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so row indicators match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and is shown as the start of the
                    // track.
                    int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, text that arrives after the title
                // was set is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Skip over nowPlayingText if we are stopped and title is set.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (errorString != null)
                    setTitleText(errorString);
            }
        }
    }

    /** Makes the cache state flags consistent with the downloaded files and the playback state. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio111262 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshIfComplete = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // wifiOnly comes from CacheConditions.isStorageAvailable(); when false, every
                // cached-file test below fails, so protection is cleared and DOWNLOADED items
                // become NONE.
                boolean wifiOnly = CacheConditions.isStorageAvailable();
                boolean isNetworkAvailable = CacheConditions.canDownload();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different list, the current item is
                    // AudioItem.empty(), and no row gets the playing state from the service.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A protected (cached) record whose file is gone loses protection. An
                            // unprotected DOWNLOADED record becomes protected if its file exists,
                            // else NONE.
                            if (cacheItem.cached) {
                                // If protected item is not on disk, clear protected state.
                                if (!(wifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshIfComplete = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    // Mark any item that exists on disk as being protected.
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refreshIfComplete = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With a network available, QUEUED downloadable items that are not
                            // live streams are requested again. A record left PLAYING or STREAMING
                            // that is not the service's current item becomes STOPPED.
                            if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrentItem)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                refreshIfComplete = true;
                            }
                        }

                        // The service's current item takes STREAMING, PLAYING or PAUSED from the
                        // service. A stopped service leaves it as it is and does not trigger a
                        // refresh.
                        if (sameList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }
                            refreshIfComplete = true;
                        }
                    }
                } else {
                    // Without a service only the disk checks run; each record that changes sets
                    // the refresh flag.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem audioItem = activity.playlist.getItem(ii);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        if (!activity.audioCacheService.contains(url))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            if (wifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName))
                                continue;
                            // If file does not exist, remove protection.
                            activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (wifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                // Mark any item that exists on disk as being protected.
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        refreshIfComplete = true;
                    }
                }
            }
            return refreshIfComplete;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean refreshIfComplete) {
            // The list is redrawn only when the task ran to completion and changed at least one
            // record.
            if (!isCancelled() && refreshIfComplete && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
