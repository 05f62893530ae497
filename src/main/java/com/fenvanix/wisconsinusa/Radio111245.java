/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next intents and mirroring its state
 * broadcasts in the track title, time text, seek bar and play/pause buttons. onStart binds the
 * player service and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them, so audioService, the bind flags and the receivers are meant to be live between those two
 * calls. The playlist is either built straight from resource arrays or, when expandable, loaded,
 * expanded and saved by Radio111245_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Context menu entries lead to track info dialogs, sharing, cache
 * downloads and a permission chain for setting sounds, and dialog, scroll and refresh state
 * survives recreation through the instance state bundle.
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
 * The adapter callbacks route a row tap to playTrack and let onCreateItemContextMenu build the
 * per-track menu, while View.OnClickListener covers the player buttons and the shuffle and repeat
 * indicators.
 */
public class Radio111245 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener {
    private static boolean       enabled         = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it with the "material" key
     * to decide whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
    /**
     * Set only from onToolbarSwatchReady when the swatch background is not -1, and painted onto
     * the music controls layout so the controls match the toolbar.
     */
    private int                  toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string by the Stopped and now-playing handlers to decide whether
     * the title should be blanked.
     */
    private String               statusText;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy. Broadcasts, runnables
     * and menu actions can arrive before binding, so nearly every use checks it for null first.
     */
    private AudioService         audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean              cacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the download and delete context actions
     * fall back to starting AudioCacheService with an explicit intent instead of calling it
     * directly.
     */
    private AudioCacheService    cacheService;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private Radio111245.CacheSyncTask syncTask;
    /**
     * Body of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset.
     */
    private View                 trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured on save while the dialog shows and
     * applied after the description row is filled; showTrackInfo resets it to 0 for a new item.
     */
    int                          trackInfoScrollY;
    /**
     * These six strings are the track info dialog contents. setTrackInfo fills them, the instance
     * state bundle round-trips them, and an empty or null value hides the matching row in
     * onPrepareDialog.
     */
    String                       trackTitle;
    String                       trackAlbum;
    String                       trackArtist;
    String                       trackYear;
    String                       trackShoutcast;
    String                       trackDescription;
    /**
     * Item whose track info is being fetched. It is set before the progress dialog is shown, saved
     * across recreation so onCreate knows a fetch was under way, and cleared when the result
     * arrives, the dialog is cancelled or the activity is destroyed.
     */
    AudioItem                    pendingItem;
    /**
     * Running fetch for pendingItem; kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask                pendingTask;
    /**
     * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows
     * info with ListenerStats.empty() straight away; it is saved and restored under
     * "LastBad7Html".
     */
    volatile String              lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays; it decides whether
     * onStop saves and onRestart reloads or re-expands through the playlist manager.
     */
    private boolean              playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and a service consumes it.
     */
    private boolean              autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean              retainingInstance;
    protected RecyclerView       recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu exists or when the refresh item was removed; startRefreshAnimation then
     * only records the request in refreshSpinning.
     */
    private MenuItem             refreshMenuItem;
    /**
     * A refresh spin requested while no menu item was available; onCreateOptionsMenu starts it,
     * and it is saved as "StartProgressWhenActionReady".
     */
    private boolean              refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean              needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel, and used by
     * onCreate to pick a max age of 0 for the playlist load.
     */
    boolean                      showingTrackInfo;
    /**
     * Playlist shown by the adapter. It may be replaced by the service's matching instance or by
     * one delivered from the playlist manager, so code reads the field each time rather than
     * keeping a copy.
     */
    private Playlist             playlist;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private CacheServiceHandle   infoTask;

    /**
     * May stay null; progress updates then touch only the time text. onStop clears it and
     * resetProgress looks it up again.
     */
    private SeekBar              seekBar;
    /**
     * Looked up lazily by setTimeText; the blinker and startBlinking do nothing until that lookup
     * has happened.
     */
    private TextView             timeCurrentView;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, which makes
     * refreshPlaybackUi rewrite the title from the service's now-playing text on its next run.
     */
    private TextView             trackTitleView;
    private ImageButton          playButton;
    private ImageButton          pauseButton;
    private ImageButton          stopButton;
          /**
           * -1 means not yet known; onCreate fills it from StationUtils.getStationId, and the
           * share paths pass it to getStationName for the fallback "listening to" text.
           */
          int                    appNameRes = -1;
    /**
     * Together with permissionTrackIndex, -1 means no sound-setting flow is pending. They carry
     * the request code and track index across the write-settings screen and the runtime permission
     * dialog, and the cancel, deny and completion paths reset both.
     */
    private int                  permissionRequestType = -1;
    private int                  permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType           streamMode = PlayerType.STREAM;
    /**
     * Reused by showToast, so shuffle and repeat messages share one Toast whose text is replaced
     * rather than creating a new one per tap.
     */
    private Toast                toast = null;
    /**
     * Both colors start at this value and are replaced by applyToolbarTheme, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the swatch text color.
     */
    private int                  textColor = -536870913;
    private int                  accentColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is, so a bind
     * still pending at stop is released too.
     */
    private boolean              serviceBound    = false;
    private boolean              serviceBinding  = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries start
     * disabled and sharing starts enabled, and onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean              ringtoneAllowed = false;
    private boolean              notificationAllowed = false;
    private boolean              alarmAllowed = false;
    private boolean              shareAllowed = true;
    /**
     * Decides whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean              shareVisible = true;
    /**
     * The blink runnable applies the current value and then flips it, so successive ticks
     * alternate between visible and invisible.
     */
    private boolean              blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; task callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int                  displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none. When set it takes precedence over autoPlayOnStart and is
     * consumed once a playlist and the service are both present.
     */
    private int                  autoPlayTrack = -1;

    /**
     * Connection to the player service. onServiceConnected reconciles the activity's playlist with
     * whatever the service already holds and then carries out any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef; the null checks that follow
            // cover the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date before the playlist reconciliation
            // below, which can replace the playlist the UI compares against.
            refreshPlaybackUi();

            // When the service is already paused on this playlist, the time blinker is stopped so
            // the paused position no longer flashes.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                stopBlinking();
            }

            // Without this, if we have to start the activity from scratch, the RecyclerView is empty.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist replaces the activity's only when the two match, so
                // a different playlist already loaded in the service is left alone; an empty or
                // missing one receives the activity's playlist with auto-play switched off.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Keep the service's copy when it is the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's own instance means the current index and playback
                        // state are shared by activity and service, and the adapter is pointed at
                        // it so the rows show that state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 2 while the service is paused on a
                // different playlist gives samePlaylist false, so track 2 plays; paused on this
                // same playlist, nothing starts. Either way the request and autoPlayOnStart are
                // consumed, and the return skips the track-0 branch.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // A fresh launch without a requested track starts track 0 under the same rule:
                // only a stopped service, or one paused on a different playlist, is started.
                if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service first merges "audio_cache.dat" and then selects
            // "Radio111245_cache.dat" as its cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.selectCache("Radio111245_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // infoTask is dropped together with the bound flag.
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Each tick of the BlinkTimer flips the time text's visibility; the ticks have no effect while
     * timeCurrentView has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position roughly once per second while the service plays. It reposts itself only
     * while isPlaying() is true, so a pause or stop ends the chain on the next tick, and
     * refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // NOTE: audioService can become null while we are updating.
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position; the seek bar then
                    // receives -1 while the text falls back to "0:00". Any other value is shown
                    // through TimeFormatter.format.
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Without a seek bar only the time text is kept current, and the next tick is
                    // posted on timeCurrentView instead of the seek bar.
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1)
                        setTimeText(TimeFormatter.format(currentPos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Dispatches on the clicked view's ID; a null view is ignored, and nothing happens for an ID
     * not listed below.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes the activity's playlist into the service before sending the play action
            // with the playlist's current index, or 0 with no playlist, so pressing play switches
            // the service to this playlist even if it held another.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are sent to the service without checking which playlist it is
                // playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, the step happens there. Otherwise only the
                // local playlist cursor moves and all rows are rebound so the highlighted current
                // track follows; with no playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    // Make sure we update any tracks we scroll past.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Next mirrors previous, passing AdvanceReason.MANUAL when only the local
                    // cursor moves.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Make sure we update any tracks we scroll past.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // If user touches the shuffle indicator, toggle the shuffle mode.
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, and the toast text
                // tells the user which state is now active.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // If user touches the repeat mode indicator, set the next mode.
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist a tap selects ONE_TRACK,
                // which setRepeatMode still stores in the service and preferences.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Title and type strings reported for this screen to the superclass.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, used by the superclass when navigating to a
     * parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access is now granted and a sound request is
     * pending, the flow continues to the storage permission step with the remembered type and
     * index; if still denied, the pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // If the permission is granted and a request was ongoing, continue with the storage permission.
                if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermissionThenSet(permissionRequestType, permissionTrackIndex);
                }
            }
            else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, reads the
     * auto-play extras and then either builds the playlist from resources or asks the playlist
     * manager to load it. Playback binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean playingFromNotification = false;
        // Local broadcasts stay inside this app's process; the same manager instance registers and
        // unregisters the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111245_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ID from their own layout instead of taking
            // one from the stub; a null result hides the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and gets this activity as its click
        // listener; a layout without one just leaves that field null.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station ID as not yet fetched.
        if (appNameRes == -1)
            appNameRes = StationUtils.getStationId(this);

        // Becomes true when the saved state shows the info dialog open or a fetch in progress; it
        // then turns the playlist load's max age to 0 below.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo       = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo         = restoringTrackInfo;
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml              = savedInstanceState.getString("LastBad7Html");
            pendingItem              = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackTitle               = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum               = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist              = savedInstanceState.getString("TrackInfoArtist");
            trackYear                = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast           = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription         = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY         = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText               = savedInstanceState.getString("StatusText");
            // Restoring the title text at once means it reappears before the service connects and
            // sends fresh now-playing text.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play extra is read only on a fresh creation, so a recreated activity does
            // not replay it; the notification flag is read either way.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from a notification gives false, so opening from a notification
        // never starts track 0 automatically.
        autoPlayOnStart = (savedInstanceState == null) && !playingFromNotification;

        // While the manager is already loading or expanding, no second load is sent; its result
        // arrives through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Radio111245_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111245_track_types, R.array.Radio111245_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the max age sent with the load
                // request; 0 is sent instead while the info dialog is showing or being restored.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // The playlist is not expandable, so build it directly from the resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio111245/radio_playlist_482859_504518_111245";
                Playlist.PlaylistExpander withResources = pe.withResources(this, R.array.Radio111245_track_files, R.array.Radio111245_track_titles, R.array.Radio111245_track_descriptions, R.array.Radio111245_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                // Installs the resource-built playlist in the adapter and runs any pending
                // auto-play if the service is already connected.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed even though loading is under way elsewhere;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111245_track_types, R.array.Radio111245_track_files);
                needRefresh = playlistExpandable;
            }

            // Before the menu exists this only sets refreshSpinning, which onCreateOptionsMenu
            // turns into a spinning refresh item.
            if (Radio111245_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the music to control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The window manager's default display supplies the rotation; a null display leaves
        // displayRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
           displayRotation = display.getRotation();
        // -1 makes applyToolbarTheme take the text color from the toolbar theme attribute instead
        // of a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs. The track info dialog is built once around trackInfoView and filled by
     * onPrepareDialog each time it is shown; its OK button and cancel both clear showingTrackInfo
     * so saved state no longer reports it open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
        case IDDIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int button) {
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
            break;

        // The indeterminate progress dialog stands in while track info is fetched; onPrepareDialog
        // starts the fetch when it is shown.
        case IDDIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling cancels the running fetch and forgets the pending item; removeDialog
            // discards the managed instance so the next showDialog builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(IDDIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            result = progress;
            break;
        default:
            // IDs other than the two track info dialogs go to the superclass.
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * Inflates the radio options menu, then pins or removes share and keeps or removes refresh;
     * the super overload receives the inflater and menu with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced to always appear in the toolbar with the black share icon.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; a spin requested before the menu
        // existed is started now through the stored item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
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
     * Cancels a running track info task and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled stays false for the two shuffle entries, and for the repeat entries when there is no
     * playlist, so those IDs are also offered to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // No current-track lookup happens here; the entry always answers with the no_current_track
        // toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Shuffle entries change mode without a toast by passing a null message.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Saves the list position first so refreshAdapter can scroll back to it when the expanded
        // playlist arrives.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Share text priority: the service's now-playing text plus the current item's shareable
        // URI; otherwise the local playlist's current item through getNowPlayingText; otherwise
        // the station name. Example: now-playing "Song" with URI "u" gives the listening_to text
        // for "Song", a space, then "u".
        case R.id.share:
            String text = "";

            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();

                // A now-playing text equal to the no_track string is not shared, leaving only the
                // URI or the station fallback.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            // An empty result at this point falls back to "listening to" the station name looked
            // up from appNameRes.
            if (text.length() == 0)
                text = getString(R.string.listening_to, StationUtils.getStationName(this, appNameRes));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;

        default:
            break;
        }

        // If we didn't handle the ID, try the parent class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position, playback state and current track whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored fields, or for the progress dialog starts the
     * matching background fetch. Work here runs each time the dialog is shown, not only when it is
     * created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional row (artist, album, year, trackShoutcast, description) has a heading, a
        // divider line and a text view, shown together for a non-empty value and hidden together
        // otherwise.
        if (id == IDDIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // The title row is always visible; an empty or null title shows the
                    // track_has_no_title string.
                    tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHead = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHead != null) { artistHead.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) { artistHead.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                View albumHead = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHead != null) { albumHead.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) { albumHead.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                View yearHead = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHead != null) { yearHead.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) { yearHead.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                View shoutcastHead = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHead != null) { shoutcastHead.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHead != null) { shoutcastHead.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                View descriptionHead = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHead != null) { descriptionHead.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Post so the scroll view is measured before restoring the position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHead != null) { descriptionHead.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == IDDIALOG_GETTING_TRACK_INFO) {
            // Fetch choice: a live stream uses MetadataFetchTask unless its URI equals
            // lastBadHtml, in which case info appears at once with empty stats; an asset opens the
            // file from the app's assets; anything else uses StreamInfoTask on the URI.
            AudioItem item = pendingItem;

            if (item != null) {
                // Each started task is stored in pendingTask before execute so a cancel of the
                // progress dialog can reach it.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio111245_DownloadListener callback = new Radio111245_DownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                Radio111245_TrackInfoCallback callback = new Radio111245_TrackInfoCallback(this, item);

                // The asset path joins the playlist folder and the item URI: folder "music" and
                // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3" as
                // is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String filename = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        String assetFilename = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the task is dropped and a
                        // Radio111245_ShowTrackInfoRunnable for the item is posted instead of
                        // running a fetch.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Radio111245_ShowTrackInfoRunnable(this, item));
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, a Radio111245_TrackInfoErrorRunnable is posted instead.
            if (handler != null)
                handler.post(new Radio111245_TrackInfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound-setting requests: a grant as the first result continues
     * with setRingtoneFromPlaylist for the remembered index, while a denial or empty result array
     * drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case CODE_SET_RINGTONE_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CODE_SET_NOTIFICATION_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CODE_SET_ALARM_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending type and index are reset after every result, including codes handled by the
        // superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists revisit the manager on restart: an EXPANDED status re-runs the
     * expansion, SAVED reloads the file with a one-day max age, and other statuses keep the
     * current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio111245_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, track info, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so onCreate sees null for it when no fetch was in
        // progress.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows with its view built;
        // otherwise the key is not written and onCreate reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player preference, binds to AudioService with a START intent carrying player type
     * 3, registers the receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind is guarded so a second onStart without an onStop in between does not bind
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, which keeps registration and unregistration paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service reference kept from an earlier connection, if any; the connection
        // callback refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, cancels the sync task, unbinds, unregisters the receivers, drops lazily
     * found views and stops any refresh spin.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is queued while the manager is already saving or expanding.
        if (playlistExpandable && !Radio111245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next title and progress updates look them up afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar swatch colors: -1 as background keeps the controls' current color, and
     * the text color goes to applyToolbarTheme, where -1 means use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            // Keep the swatch color so the player controls match the toolbar.
            this.toolbarColor = backgroundColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * The empty body keeps the superclass version from running.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Layout supplied to the superclass's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Results from Radio111245_PlaylistManager. LOADED and EXPANDED both install the manager's
     * playlist with repeat OFF and the stored shuffle mode, sync it into the service and rebind
     * the adapter; LOADED also saves it and refreshes the controls, EXPANDED stops the refresh
     * spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is pointed at the
                // new list only if it had none or held one matching the old list.
                boolean reassignServicePlaylist = (audioService != null) &&
                                                       ((audioService.getPlaylist() == null) ||
                                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio111245_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // over to the new list before the service receives it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (reassignServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        stopBlinking();
                    }
                }
                return;
            }
            // A load that yielded no playlist falls back to a full expansion, which also saves
            // afterwards.
            if ("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // A null playlist from the manager still stops the spin, so a failed expansion does
            // not leave the refresh item spinning.
            if ("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reassignServicePlaylist = (audioService != null) &&
                                                       ((audioService.getPlaylist() == null) ||
                                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio111245_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (reassignServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no action; of the error statuses only ERROR_EXPANDING changes the UI by
            // stopping the spin.
            if (!"com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls, but only while the service's
     * playlist matches this activity's; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is examined, so even error messages for another
            // playlist leave the title alone.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to name a PlaybackState constant. Preparing
                // shows the now-playing text, resets the position to 0:00 and blinks; Playing
                // restarts the progress chain through refreshPlaybackUi.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped resets progress and blanks the title, except when it already shows
                // no_track or was never set.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // The blinker runs while preparing, playing or stopped, and only the Paused state
                // stops it.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    break;

                default:
                    break;
                }
                // Make sure we update any tracks we start playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // A missing SEEK_POSITION extra counts as 0; without a seek bar only the time text
            // changes.
            if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by "" while stopped
                // unless the title shows no_track or was never set; e.g. stopped with title "Song
                // A" and new text "Song B" gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Keep the display empty while stopped.
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when one is
            // present.
            if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action) &&
                "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService rows for the playlist with the files on
     * disk and with the player, returning whether any row changed so onPostExecute can rebind the
     * list. It reads playlist, cacheService and audioService through its radio field, which must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111245 radio;

        // Brings the cache states of the playlist items in line with the files and the player.
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // keepCached is false when storage is unavailable, and then every cached row is
                // treated as missing its file.
                boolean keepCached = CacheConditions.isStorageAvailable();
                boolean autoDownload = CacheConditions.canDownload();

                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the active item is
                    // AudioItem.empty() and isPlayingThisPlaylist is false, which keeps the
                    // player-state branches below from running.
                    AudioItem activeItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() :
                                                                   AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;

                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem listItem = radio.playlist.getItem(index);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isActiveItem = listItem.isSameAs(activeItem);

                            if (radio.cacheService.contains(url)) {
                                CacheItem row = radio.cacheService.getItem(url);

                                // A row marked cached whose file is missing is demoted; a
                                // DOWNLOADED row not yet marked cached is promoted when its file
                                // exists or reset to NONE otherwise.
                                if (row.cached) {
                                    if (!(keepCached && radio.cachedFileExists(row.fileName))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (row.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && radio.cachedFileExists(row.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = row.state;

                                // A QUEUED row starts downloading only when downloads are allowed
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING row that is not the active item becomes STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        radio.cacheService.download(listItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                          (cacheState == CacheItem.CacheState.STREAMING)) &&
                                         (!isPlayingThisPlaylist || !isActiveItem)) {
                                    radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active item's row mirrors the player: STREAMING or PLAYING while
                            // it plays, PAUSED while paused, and in any other player state the row
                            // is left as set above.
                            if (isPlayingThisPlaylist && isActiveItem) {
                                CacheItem.CacheState cacheState;

                                if (radio.audioService.isPlaying()) {
                                    cacheState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                                                     CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setState(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; rows needing no change leave
                    // through continue, so changed becomes true only when a row was rewritten.
                    int count = radio.playlist.size();
                    changed = false;

                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem listItem = radio.playlist.getItem(index);
                        if (listItem != null) {
                            String url = listItem.uri;

                            if (radio.cacheService.contains(url)) {
                                CacheItem row = radio.cacheService.getItem(url);

                                // Example: a cached row whose file still exists is skipped, while
                                // one whose file is gone is marked not downloaded and sets
                                // changed.
                                if (row.cached) {
                                    if (keepCached && radio.cachedFileExists(row.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (row.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && radio.cachedFileExists(row.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // The result is boxed so onPostExecute can read it back from the raw AsyncTask's
            // Object parameter.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * A cancelled pass or one that changed nothing skips the rebind.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            if (!isCancelled() && boolResult.booleanValue() && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 (M) no special access is checked and the result is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // The WRITE_SETTINGS permission only matters on SDK 23 and beyond.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, explains it, and on OK opens the system write-settings screen for
     * this package; the answer returns to onActivityResult under code 50. The negative button, any
     * other button, or a cancel clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int id) {
                                     switch (id) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         // ACTION_MANAGE_WRITE_SETTINGS needs the package URI as
                                         // data to open this app's own page.
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         Uri uri = Uri.parse("package:com.fenvanix.wisconsinusa");
                                         intent.setData(uri);
                                         startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                         break;

                                     case DialogInterface.BUTTON_NEGATIVE:
                                         permissionRequestType = -1;
                                         permissionTrackIndex = -1;
                                         break;

                                     default:
                                         permissionRequestType = -1;
                                         permissionTrackIndex = -1;
                                         break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     permissionRequestType = -1;
                                     permissionTrackIndex = -1;
                                 }
                             });
    }

    /**
     * Final gate before setting a sound. The request type (1, 2 or 3) is also used as the
     * permission request code, which is why onRequestPermissionsResult can switch on it; with the
     * permission already granted the sound is set at once and the pending state cleared.
     */
    private void requestStoragePermissionThenSet(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission from the dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int id) {
                                             switch (id) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // Uses the remembered permissionRequestType, since
                                                 // the dialog answer arrives after this method has
                                                 // returned.
                                                 ActivityCompat.requestPermissions(Radio111245.this,
                                                                                   new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   permissionRequestType);
                                                 break;

                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 permissionRequestType = -1;
                                                 permissionTrackIndex = -1;
                                                 break;

                                             default:
                                                 permissionRequestType = -1;
                                                 permissionTrackIndex = -1;
                                                 break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                             permissionRequestType = -1;
                                             permissionTrackIndex = -1;
                                         }
                                     });
            } else {
                // The onRequestPermissionsResult() callback continues from here.
                ActivityCompat.requestPermissions(this,
                                                  new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        }
        // Permission has already been granted.
        else {
            // A request type other than 1, 2 or 3 sets nothing, though the pending state is still
            // cleared.
            switch (requestType) {
            case CODE_SET_RINGTONE_PERMISSION:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CODE_SET_NOTIFICATION_PERMISSION:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CODE_SET_ALARM_PERMISSION:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the "listening to" text for an item. Title "T", album "A", artist "B" and year "Y"
     * give "T (A, B, Y)". With only an artist it is "T (B)". A URL is appended after a space.
     * Without a title only the URL is used. With neither, an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbum = (album != null) && (album.length() > 0);
                boolean isArtist = (artist != null) && (artist.length() > 0);
                boolean isYear = (year != null) && (year.length() > 0);

                if (isAlbum || isArtist || isYear) {
                    title += " (";

                    if (isAlbum) {
                        title += album;
                        if (isArtist)
                            title += ", " + artist;
                        if (isYear)
                            title += ", " + year;
                    }
                    else if (isArtist) {
                        title += artist;
                        if (isYear)
                            title += ", " + year;
                    }
                    else if (isYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    // Inside this branch the title is non-empty, so the space is always added
                    // before the URI.
                    result = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else {
                    result = title;
                }
            }
            else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute the station-name text.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * -1 means take the theme's primary color; if the theme attribute resolves to 0 the previous
     * text color stays. The accent starts equal to the text color and takes the theme accent when
     * available, then play, pause and stop are tinted with SRC_IN and the title and time text
     * recolored.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.textColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) { tv.setTextColor(this.textColor); }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) { tv.setTextColor(this.textColor); }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Called from task callbacks and runnables. The pending fields are cleared at once; the dialog
     * work is posted to the handler, where the progress dialog is removed, the fields filled, the
     * scroll reset to the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(IDDIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDDIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Entry point for the track info callbacks.
    static void deliverTrackInfo(Radio111245 radio, AudioItem item, ListenerStats result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * The listener statistics are added only for a result other than the ListenerStats.empty()
     * instance, compared by reference. The summary is appended after two line separators, for
     * example "Title\n\nSummary" on a system whose separator is "\n". Artist, album and year are
     * always cleared, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, ListenerStats result) {
        String shoutcastInfo;

        // Streams with metadata also get the listener statistics.
        if ((result != null) && (result != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // streamStatus 0 picks the offline string and any other value online; the five lines
            // are joined by the system line separator.
            shoutcastInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description comes straight from the item for both live and other results.
        trackDescription = item.description;
    }

    /**
     * Null or empty names count as missing; other names are resolved through cacheService.getPath
     * before the existence check.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getPath(path)).exists();
    }

    /**
     * A null URL counts as not new, so it takes the empty-stats path in onPrepareDialog.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service after carrying over its position. When the service's
     * playlist differs from the playlist field but matches newPlaylist, the current index is
     * recovered; a non-matching one causes an early return that leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // ensureInitialized runs before this comparison, which is against the playlist
                // field, not against newPlaylist.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int itemIndex = servicePlaylist.getCurrentIndex();

                    // Example: service index 4 whose item is the playing item keeps 4; otherwise
                    // the playing item is searched by item, then by URI. The found index is
                    // applied only if newPlaylist.isValidIndex accepts it.
                    if ((itemIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                                                                   audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();

                        // Look the playing track up by item, then by URL.
                        if (activeItem != null) {
                            itemIndex = newPlaylist.indexOf(activeItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The playback state is copied whenever the service held a playlist, so the rows
                // show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the local current index, then, if the adapter has an item at that position, pushes the
     * playlist into the service with auto-play off and sends play for that index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;

            // Not bound yet: the same play intent is used to bind, and the connection callback
            // refreshes the UI, so this call returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The playlist travels to the manager through its static setLoadedPlaylist holder, not in the
     * intent; only the file name is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.action.SAVE", null, this, Radio111245_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111245_playlist.json");
        Radio111245_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * this activity's own preferences; refreshAdapter reads "listIndex" back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name in the audio
     * preferences; a null or empty message suppresses the toast, as the options menu path does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shuffle is written onto the service's playlist object directly rather than through a service
     * setter, then stored like repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shared file for shuffle and repeat, separate from the per-activity file used by
     * getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Stored preference first. With none stored, the local playlist's mode, then the service's,
     * then SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String modeName = (prefs != null) ? prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, null) : null;
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Seeds the manager's holder with an expander-built playlist carrying path, source, modes and
     * owner class, sends the four resource array IDs and the file name, asks for a save after
     * expanding and starts the refresh spin. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The intent targets the application context, so the expansion request is not tied to this
        // activity instance.
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111245_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio111245/radio_playlist_482859_504518_111245";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio111245_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111245_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111245_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111245_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111245_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111245_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved "listIndex" (0 if absent), and runs the auto-play rules of onServiceConnected when the
     * service is already connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111245));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, the pending auto-play is left for onServiceConnected to perform.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // No requested track and no start-of-launch auto-play: the method returns without
                // touching autoPlayOnStart.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a requested track also consumes the start-of-launch
            // auto-play.
            autoPlayOnStart = false;
        }
    }

    /**
     * With the menu item available its action view is expanded and the pending flag cleared;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists, cancelling a spin requested
     * before the menu was built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The max age travels as MAX_AGE_MILLISECS with the file name; onCreate sends one day or 0,
     * onRestart one day.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111245.PlaylistManager.action.LOAD", null, this, Radio111245_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111245_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track the title (if its
     * view is not cached), the time and the one-second progress chain are refreshed; without one
     * the time shows 0:00. The buttons follow isPlaying().
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // A cached title view means the title was already set, so it is not overwritten
                // here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Posting only while playing keeps a paused or stopped player from starting the
                // progress chain.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives for
     * saving and comparison.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Starting requires the time view; it is forced visible so the blink begins from a shown
     * state.
     */
    private void startBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position 0 and "0:00".
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Invalid positions get no entries. The track info entry appears only for a real item,
     * ringtone also needs a phone, and each sound or share entry follows its feature flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(IDM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
                menu.add(IDM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(IDM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu items carry the operation in the group ID and the track position in the item ID.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item ID of -1 is not a track position, so the superclass handles it.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean trackEvent = false;

        switch (groupId) {
        // Live and other items take the same path here; onPrepareDialog chooses the fetch type
        // when the progress dialog is shown.
        case IDM_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        pendingItem = audioItem;
                        showDialog(IDDIALOG_GETTING_TRACK_INFO);
                    }
                    else {
                        pendingItem = audioItem;
                        showDialog(IDDIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

        // Without write-settings access the chain starts at the system settings screen; with it,
        // it moves on to the storage permission.
        case IDM_SET_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(CODE_SET_RINGTONE_PERMISSION, position);
                }
                else {
                    requestWriteSettingsThenSet(CODE_SET_RINGTONE_PERMISSION, position);
                }
            }
            break;

        case IDM_SET_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(CODE_SET_NOTIFICATION_PERMISSION, position);
                }
                else {
                    requestWriteSettingsThenSet(CODE_SET_NOTIFICATION_PERMISSION, position);
                }
            }
            break;

        case IDM_SET_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(CODE_SET_ALARM_PERMISSION, position);
                }
                else {
                    requestWriteSettingsThenSet(CODE_SET_ALARM_PERMISSION, position);
                }
            }
            break;

        // Shares the item's "listening to" text, or the station-name fallback when that text is
        // empty; a missing item or playlist shows an error toast instead.
        case IDM_SHARE:
            if (shareAllowed) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);

                        if (text.length() == 0)
                            text = getString(R.string.listening_to, StationUtils.getStationName(this, appNameRes));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads a non-live, downloadable track and lets the cache service start playback
        // afterwards through a PendingIntent to the player's PLAY action carrying this track,
        // playlist ID, title and a PendingIntent that reloads the playlist file.
        case IDM_SAVE_NOW:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), since
                    // PendingIntents with equal intents and equal request codes would be treated
                    // as the same one.
                    int requestId = RequestCodes.next();
                    Playlist playlistCopy = playlist;
                    String title = audioItem.title;

                    // The play request is handed to the cache service so playback starts once the download is ready.
                    Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
                                               null, this, AudioService.class);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

                    if (playlistCopy != null)
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlistCopy.id);

                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111245_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty())
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);

                    Intent loadIntent = Radio111245_PlaylistManager.createLoadIntent(this, "Radio111245_playlist.json");
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);

                    // The bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true carries the same PendingIntent.
                    if (autoPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        trackEvent = true;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues the download without auto-play, again through the bound service or a DOWNLOAD
        // intent.
        case IDM_SAVE_LATER:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case IDM_CANCEL:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Both the play and tap entries start the selected track and count as a tracked event.
        case IDM_PLAY:
        case IDM_TAP:
            playTrack(position);
            trackEvent = true;
            break;

        // Pause and stop act only when this row is the current track of the playlist the service
        // is playing.
        case IDM_PAUSE:
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case IDM_STOP:
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // For the track currently playing here, playback stops first; in either case, with the
        // cache service bound, the cached length for the track's URI is set to 0 and the rows are
        // rebound.
        case IDM_RESTART:
            if ((audioService != null) && (playlist != null)) {
                boolean restarted = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setLength(playlist.getUri(position), 0);
                    }
                    restarted = true;
                }
                else if (cacheService != null) {
                    cacheService.setLength(playlist.getUri(position), 0);
                    restarted = true;
                }
                if (restarted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the track's download through the bound service or, without it, a DELETE intent.
        case IDM_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Any recognised group returns true, even when its checks left nothing to do.
        return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and for TYPE_RINGTONE a phone; the first failure shows its toast. Success hands
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromPlaylist(int index, int ringtoneType) {
        // Make sure external storage is available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // A live stream cannot be used as a ringtone.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound kind for error toasts; any type other than ringtone, notification or alarm
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Shows pause only when playing is true and the service plays this playlist, and play
     * otherwise; e.g. playing another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Matches by Playlist.matches rather than by reference, so an equivalent playlist instance
     * held by the service also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the time view up lazily, so the first call after layout finds it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Preference keys in the AUDIO_PREFERENCES file, holding the enum constant names written by
     * setShuffleMode and setRepeatMode.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCES = "com.fenvanix.wisconsinusa.AudioActivity";

    /**
     * Codes 1 to 3 serve as the pending request type and as the runtime permission request code;
     * 50 is the startActivityForResult code for the write-settings screen.
     */
    private static final int CODE_SET_RINGTONE_PERMISSION     = 1;
    private static final int CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int CODE_SET_ALARM_PERMISSION        = 3;
    private static final int CODE_WRITE_SETTINGS_PERMISSION   = 50;

    /**
     * IDs passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int IDDIALOG_GETTING_TRACK_INFO = 3;
    private static final int IDDIALOG_TRACK_INFO = 2;

    /**
     * Context menu group IDs; the item ID beside them holds the track position.
     */
    private static final int IDM_SET_RINGTONE = 1;
    private static final int IDM_SET_NOTIFICATION = 2;
    private static final int IDM_SET_ALARM = 3;
    private static final int IDM_SHARE = 4;
    private static final int IDM_TRACK_INFO = 6;
    private static final int IDM_SAVE_NOW = 11;
    private static final int IDM_SAVE_LATER = 12;
    private static final int IDM_CANCEL = 13;
    private static final int IDM_PLAY = 14;
    private static final int IDM_TAP = 15;
    private static final int IDM_PAUSE = 16;
    private static final int IDM_STOP = 17;
    private static final int IDM_RESTART = 18;
    private static final int IDM_DELETE = 19;

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
}
