/*
 * Runs a single radio station's playlist screen: a RecyclerView of tracks, play, pause and stop
 * buttons, and a title and time readout that follow the playback service. onStart binds to
 * AudioService and registers three local broadcast receivers, and onStop undoes all of that. While
 * bound, every control either sends an action intent to the service or changes the activity's own
 * `playlist`. The playlist is either built at once from resource arrays or requested from
 * Radio111275_PlaylistManager, whose results arrive as broadcasts that replace `playlist` and push
 * it to the service. The context menu offers a track-info dialog filled by background tasks,
 * sharing, cache downloads and a ringtone flow that walks through the write-settings and storage
 * permissions.
 */
package com.fenvanix.wisconsinusa;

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
 * The activity is its own click listener for the control buttons, and the adapter's item-click and
 * context-menu listener. AudioListAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row positions, and those positions double as menu item ids in
 * onContextItemSelected.
 */
public class Radio111275 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy. Most
     * methods test it for null before use, because the binding completes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    /**
     * Set only once the connection callback has run. onServiceDisconnected clears it again but
     * leaves `audioService` as it was.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the callback arrives does
     * not bind twice. onStop unbinds when either this flag or serviceBound is set, because the
     * connection is registered from the moment bindService is called.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * The activity's copy of the station playlist. Manager broadcasts replace it, and it is
     * compared with the service's playlist through matches() to decide whether the controls should
     * mirror the service at all.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private static boolean enabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values given here, only share and track info are
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainedInstance;
    /**
     * Remembers which ringtone kind (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission step. -1 means nothing is pending, and every dialog outcome resets it to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the item waiting to be set as a sound. It pairs with
     * pendingRingtoneType and is reset together with it.
     */
    private int pendingTrackIndex = -1;
    private boolean shareMenuVisible = true;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager service. It
     * decides between the load/expand path and the direct build path, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
     * state so that a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready. It is
     * set only on a fresh launch that does not come from the notification.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * takes precedence over shouldAutoPlay and is cleared after its first use, whichever of the
     * connection callback or refreshList gets there first.
     */
    private int autoPlayTrack = -1;
    /**
     * Alternates on each tick of progressPulse, so the time label flips between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread after the current callback returns. The track-info code relies on this to show and
     * remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    /**
     * The one file name used by load, save, expand and the load intent in the download-then-play
     * action, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio111275_playlist.json";
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * -1 means not yet chosen. onCreate fills it from StationUtils.getStationId, and it is later
     * passed to getStationName for share text.
     */
    int themeColor = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast that is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceHandle cacheClient;
    private CacheSyncTask cacheTask;
    /**
     * The inflated content of the track-info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask infoTask;
    /**
     * Compared with an item URI in isNewHtml to decide whether a live stream's metadata must be
     * fetched again. It is volatile because background fetch tasks may work alongside it, and it
     * is carried across recreation in the instance state.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 is meant to be on screen. OK and cancel clear it, and
     * onSaveInstanceState only captures the scroll offset when it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). A non-null value after
     * restore tells onCreate that a fetch was in flight; it is cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Last text written to the title view by setTitleText. It is saved across recreation and is
     * compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * Refreshes the time label, and the seek bar when one is attached, once a second. It posts
     * itself again only while the service reports playing, so the loop ends on pause or stop until
     * refreshPlaybackUi schedules it anew. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int currentPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // onStop nulls seekBar, so this branch schedules the next tick on the time
                    // label instead. setTimeText has just looked that label up if it was missing.
                    currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Runs after bindService succeeds. It wires in the service, refreshes the controls and
     * reconciles the two playlists before any pending auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioListAdapter adapter;
            Playlist servicePlaylist;

            // The binder exposes the service through serviceRef. The checks below allow for that
            // lookup yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing first lets the title, time and buttons reflect a track that is already
            // playing before the playlists are reconciled.
            refreshPlaybackUi();

            // When the service is paused on this station, the time label starts blinking straight
            // away, matching what the Paused broadcast does.
            if ( (audioService != null) && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressPulse != null) {
                        progressPulse.start();
                    }
                }
            }

            // If there is a new playlist, use this
            if ( (playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that matches ours, the
                // service's instance is adopted so its current index and state are what the list
                // shows. If the service's playlist is non-empty but different, neither side is
                // changed. An empty or missing service playlist is replaced by ours.
                servicePlaylist = audioService.getPlaylist();

                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so a station that is already playing is not restarted. Both flags are
                // cleared whether or not playback started, which makes the request one-shot.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; `audioService` keeps its old reference, so checks made on that
        // field still pass after a disconnect.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect it keeps the cache service, merges the entries from "audio_cache.dat" into it and
     * then selects this station's own cache file, in that order. A disconnect also drops
     * cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.selectCache("Radio111275_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Blink timer for the paused state. Each tick toggles the time label between visible and
     * invisible. Every place that stops it also forces the label back to VISIBLE, so a stop never
     * leaves the time hidden.
     */
    private BlinkTimer progressPulse = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility( (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * In-process broadcast channel between the services and this activity. It is obtained in
     * onCreate, used for registration in onStart and for unregistration in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111275_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reachability of the parent screen is answered by a shared static helper given this activity
     * and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up views, restores the saved state, decides on auto-play and starts or builds the
     * playlist. It must run before onStart, which uses broadcastManager and the fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       Intent intent;
       boolean fromNotification;
       boolean showingInfo;

       broadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Radio111275_activity_title);
       showingInfo = false;

        // The control bar is a ViewStub that is swapped for the radio_controls layout. Passing
        // View.NO_ID keeps whatever id the inflated root has in that layout instead of overriding
        // it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

       // The button lookups come after inflation, so buttons that live in radio_controls can be
       // found. A missing button is simply left without a listener.
       if (playButton == null) {
           playButton = (ImageButton) findViewById(R.id.play);
       }

       if (playButton != null) {
           playButton.setOnClickListener(this);
       }

       if (pauseButton == null) {
           pauseButton = (ImageButton) findViewById(R.id.pause);
       }

       if (pauseButton != null) {
           pauseButton.setOnClickListener(this);
       }

       if (stopButton == null) {
           stopButton = (ImageButton) findViewById(R.id.stop);
       }

       if (stopButton != null) {
           stopButton.setOnClickListener(this);
       }

       // A fixed-size RecyclerView with a vertical LinearLayoutManager. The layoutManager field is
       // later used to save and restore the first visible row.
       recyclerView = (RecyclerView) findViewById(R.id.recycler);
       recyclerView.setHasFixedSize(true);
       layoutManager = new LinearLayoutManager(this);
       recyclerView.setLayoutManager(layoutManager);

       if (themeColor == -1) {
           themeColor = StationUtils.getStationId(this);
       }

       // Restores the values written by onSaveInstanceState under the same keys. showingInfo
       // becomes true when a track-info fetch was still running, and that later forces a fresh
       // playlist load.
       if (savedInstanceState != null) {
           showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
           lastHtml = savedInstanceState.getString("LastBad7Html");
           pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
           showingInfo = pendingItem != null;
           trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
           trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
           trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
           statusText = savedInstanceState.getString("StatusText");

           // Putting the saved status text back into the title view before the service reconnects
           // avoids an empty title while binding.
           if (statusText != null) {
               setTitleText(statusText);
           }

           refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

       // Set the flags based on the Intent
       intent = getIntent();
       fromNotification = false;

       if (intent != null) {
           // The intent's auto-play index is honoured only on first creation. After a rotation
           // savedInstanceState is non-null and -1 is used instead, so the track is not started
           // again.
           autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
           fromNotification = intent.getBooleanExtra("fromNotification", false);
       }

       // Example: a normal launch gives null state and fromNotification false, so shouldAutoPlay
       // is true. Reopening from the notification or recreating after rotation both give false.
       shouldAutoPlay = ( (savedInstanceState == null) && !fromNotification);

       // If the manager service is not already loading or expanding, either ask it to load the
       // stored playlist (expandable case) or build the playlist at once from the resource arrays.
       // If it is busy, its broadcast will deliver the playlist later.
       if (!Radio111275_PlaylistManager.isLoadingOrExpanding(this)) {
           playlistExpandable = Playlist.isExpandable(this, R.array.Radio111275_track_types, R.array.Radio111275_track_files);

           if (playlistExpandable) {
               needRefreshAction = true;
               // The max age is 0 when the track-info dialog was showing or being fetched, which
               // forces a reload. Otherwise it is 86400000 ms, so a stored playlist up to one day
               // old is reused.
               loadPlaylist( ( (showingTrackInfo) || (showingInfo)) ? 0 : 86400000);
           }
           else {
               // Non-expandable case: the playlist is built synchronously from the titles, files,
               // descriptions and types arrays. It uses the saved shuffle mode and repeat OFF, and
               // refreshList then binds it to the adapter.
               Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
               expander.path = "Radio111275/radio_playlist_482859_504518_111275";
               expander = expander.withResources(this, R.array.Radio111275_track_files, R.array.Radio111275_track_titles, R.array.Radio111275_track_descriptions, R.array.Radio111275_track_types);
               expander.source = Playlist.PlaylistSource.AUTOMATIC;
               expander.shuffleMode = getPlaybackMode();
               expander.repeatMode = Playlist.RepeatMode.OFF;
               expander.ownerClassName = getClass().getName();
               playlist = expander.build();

               refreshList();
           }
       }
       else {
           // On recreation the restored flags are kept; on a fresh launch they are recomputed from
           // the resource arrays.
           if (savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(this, R.array.Radio111275_track_types, R.array.Radio111275_track_files);
               needRefreshAction = playlistExpandable;
           }

           // No menu exists yet at this point, so showRefreshProgress only records
           // refreshSpinning, which onCreateOptionsMenu later turns into the visible progress.
           if (Radio111275_PlaylistManager.isExpanding(this)) {
               showRefreshProgress();
           }
       }

       // Hardware volume keys adjust the music stream while this screen is in front, even when
       // nothing is playing.
       setVolumeControlStream(AudioManager.STREAM_MUSIC);

       // Show ad banner
       AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

       Display defaultDisplay;

       // The display rotation at creation is kept in displayRotation.
       defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

       if (defaultDisplay != null) {
           displayRotation = defaultDisplay.getRotation();
       }

       // This forces the accent color to be used
       applyThemeColor(-1);
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME if it is not older than maxAge
     * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.action.LOAD", null,
                this,
                Radio111275_PlaylistManager.class);

        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                Radio111275.PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist itself is handed over through the manager's static setter before the SAVE
     * intent is sent; the intent carries only the file name. The result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.action.SAVE", null,
                this,
                Radio111275_PlaylistManager.class);

        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                Radio111275.PLAYLIST_FILENAME);
        Radio111275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service and registers the receivers each time the activity becomes
     * visible. onStop reverses every step, so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;
        IntentFilter filter;
        
        // Prefetch the user's preference
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // Binds only when neither bound nor already requested. BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives later in playerConnection.
        if ( (!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            intent = new Intent(
                    "com.fenvanix.wisconsinusa.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the fields after unregistering.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for the success and error results of SetRingtoneService, which setRingtoneFor
        // starts.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receiver for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        // This is how playlists requested in onCreate, onRestart and by refresh reach the
        // activity.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // onStop does not clear audioService, so on a restart this can redraw from the old
        // reference before the new binding completes. With no service it does nothing.
        refreshPlaybackUi();
    }

    /**
     * The share item is forced onto the toolbar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem shareItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            // The refresh item is remembered so that showRefreshProgress and hideRefreshProgress
            // can expand and collapse its action view. A request that arrived before the menu
            // existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called with swatch colours for the toolbar. A primary of -1 leaves the control bar's
     * background alone; the accent is always applied, and -1 there means "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        LinearLayout musicControls;

        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Chooses accentColor and tints the play, pause and stop icons (SRC_IN keeps the icon's shape
     * and replaces its colour) and the title and time text with it. With color -1 and no toolbar
     * theme attribute, the previous accentColor is kept.
     */
    private void applyThemeColor(int color) {
        ImageView imageView;
        TextView textView;
        int theme;

        if (color == -1) {
            theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        toolbarAccent = accentColor;

        // toolbarAccent starts as the accent and is then refined from the toolbar theme style when
        // that attribute resolves.
        theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), accentColor);
        }

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the toolbar actions. Entries that leave `success` false are passed on to the
     * superclass as well, including the shuffle items after they have changed the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        Intent intent;
        String trackTitle;
        String nowPlaying;

        success = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to the
                // same row once PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle mode is applied without a toast, and the item then also goes to
            // super.onOptionsItemSelected because success is false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            // Repeat modes are applied only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    success = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            // Share text priority: the service's now-playing text (unless it is the no_track
            // string) plus the item URI when shareable; otherwise the described current playlist
            // item; otherwise "listening to" with the station name. Example: now playing "Band -
            // Song" with a shareable URI gives the listening_to text for "Band - Song", a space,
            // then the URI.
            case R.id.share:
                trackTitle = "";

                if ( (audioService != null) && (audioService.hasCurrentTrack())) {
                    nowPlaying = audioService.getNowPlayingText();

                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( (currentItem != null) && (currentItem.hasShareableUri())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = describeItem(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle =
                        getString(
                            R.string.listening_to,
                            StationUtils.getStationName(this, themeColor)
                        );
                }

                // The plain-text ACTION_SEND is started directly with startActivity, so the system
                // picks or asks for the receiving app.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            default:
                success = false;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * When the refresh item exists, its action view is expanded and the pending flag cleared;
     * before the menu exists, only the flag is set, for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a later
     * menu creation does not show progress that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist holding the path, modes and owner is passed through the static setter, while the
     * array resource ids travel as extras. The application context is used for the intent, and the
     * result comes as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander;
        Intent intent;

        intent = new Intent("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio111275_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111275/radio_playlist_482859_504518_111275";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio111275_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111275_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111275_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111275_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111275_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", Radio111275.PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves the list position and playback info each time the activity leaves the foreground, and
     * marks that no retained instance is pending.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). It also stores
     * the playlist's playback state name and current index in this activity's private preferences.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePosition() {
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Mirrors the keys read back in onCreate. The track-info scroll offset is captured only while
     * the info dialog is showing and its scroll view exists; otherwise the last stored
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( (showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Flags that the activity is being kept for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and service reference, so late
     * callbacks find nothing to show.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Coming back from the background with an expandable playlist: the ad is refreshed and the
     * manager's last status is read. EXPANDED triggers another expansion, and SAVED triggers a
     * load that accepts files up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio111275_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves the playlist unless the manager is already saving or expanding,
     * cancels the cache task, unbinds, and unregisters the three receivers. It also drops cached
     * views, hides the refresh progress and stops the blink with the time made visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( (playlistExpandable) && (!Radio111275_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only a bind was requested matches the registration that bindService
        // made; both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes refreshPlaybackUi write the now-playing title again on the
        // next start, since it only does so when this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        if (progressPulse != null) {
            if (timeCurrentView != null) {
                progressPulse.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Routes taps on the controls. Play, pause and stop become service intents. Previous and next
     * go to the service only when it is playing this playlist, and otherwise move this playlist's
     * own current index. Shuffle and repeat change the modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode repeatMode;
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Before playing, the service is given this playlist; the index sent is
                        // the playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
                                3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service is not on this playlist, only the local current index moves and
                // the list is redrawn; nothing starts playing.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode from
                // getPlaybackMode. setPlaylistMode persists the result and shows a toast.
                case R.id.indicator_shuffle:
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first tap always gives ONE_TRACK.
                    repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row tap from the adapter. Negative positions (RecyclerView uses -1 for "no position") are
     * ignored, and any other position is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when bound and the service's playlist matches this one. The receivers, buttons and
     * time display use it so that another station's playback does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is added only when the item exists, and the
     * ringtone entry also needs a device with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;

        if ( (playlist != null) && (playlist.isValidIndex(position))) {
            selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the item id as playlist position. Ids of -1 and unknown groups
     * go to the superclass. The sound-setting groups first make sure settings can be written, then
     * go on to the storage check.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId;
        AudioItem item;
        int groupId;
        boolean handled;
        Intent intent;
        AudioItem audioItem;
        String postText;
        boolean refresh;
        RecyclerView.Adapter adapter;

        handled = true;

        itemId = menuItem.getItemId();

        if (itemId != -1) {
            groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: // RINGTONE
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(1, itemId);
                        }
                        else {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    break;
                case 2: // NOTIFICATION
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(2, itemId);
                        }
                        else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;
                case 3: // ALARM
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(3, itemId);
                        }
                        else {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    break;
                // Shares the selected item's description, or "listening to" with the station name
                // when the description is empty. A missing item or playlist shows an error toast
                // instead.
                case 4: // SHARE
                    if (shareEnabled) {
                        intent = null;

                        if (playlist != null) {
                            item = playlist.getItem(itemId);

                            if (item != null) {
                                postText = describeItem(item);

                                if (postText.length() == 0) {
                                    postText = getString(R.string.listening_to,
                                            StationUtils.getStationName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, postText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Both branches record the item and show the progress dialog 3. onPrepareDialog
                // then chooses the live-stream or file path from the item type.
                case 6:
                    if (playlist != null) {
                        audioItem = (AudioItem) playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                            else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Download then play: a PendingIntent that asks AudioService to play this index is
                // handed to the cache service, to fire once the download completes. It carries the
                // playlist id, the manager prefix, the title and a nested PendingIntent that
                // reloads the playlist file. Live streams and non-downloadable items are skipped.
                case 11: // DOWNLOAD, THEN PLAY
                    if (playlist != null) {
                        audioItem = (AudioItem) playlist.getItem(itemId);

                        if (audioItem != null) {
                            if ( (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                // Two separate RequestCodes.next() values are used, because
                                // PendingIntents that differ only in extras would otherwise match
                                // and reuse one another.
                                int requestCode = RequestCodes.next();
                                Playlist itemPlaylist = playlist;
                                String itemTitle = audioItem.title;

                                Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

                                if (itemPlaylist != null) {
                                    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", itemPlaylist.id);
                                }

                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio111275_PlaylistManager.getActionPrefix());

                                if ( (itemTitle != null) && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Radio111275_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent downloadCompleteIntent =
                                        PendingIntent.getService(this,
                                                requestCode,
                                                playIntent,
                                                0);

                                if (downloadCompleteIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent with the same URI, auto-play
                                    // flag and completion intent starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, downloadCompleteIntent);
                                    }
                                    else {
                                        intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                        intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }

                    break;
                // Download only. It uses the same bound-or-intent choice as group 11, but with
                // AUTOPLAY false and no completion intent.
                case 12: // DOWNLOAD
                    if (playlist != null) {
                        audioItem = (AudioItem) playlist.getItem(itemId);

                        if (audioItem != null) {
                            if ( (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ( (playlist != null) && (cacheService != null)) {
                        audioItem = (AudioItem) playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                case 14: // PLAY
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only if the chosen row is the service's current track on this
                // same playlist, so the menu cannot pause another station.
                case 16: // PAUSE
                    if ( (audioService != null) && (playlist != null)) {
                        if ( (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17: // STOP
                    if ( (audioService != null) && (playlist != null)) {
                        if ( (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // Removing from the cache first stops playback if the row is the current track,
                // then sets the cached length to 0 and redraws the rows. Without a cache service,
                // only the playback stop takes place.
                case 18: // DELETE FROM CACHE
                    if ( (audioService != null) && (playlist != null)) {
                        refresh = false;

                        if ( (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setLength(playlist.getUri(itemId), 0);
                            }

                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setLength(playlist.getUri(itemId), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                // Deletes the downloaded copy through the bound service or, when unbound, through
                // a DELETE intent to AudioCacheService.
                case 19: // DELETE
                    if (playlist != null) {
                        audioItem = (AudioItem) playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets the sound once external storage may be written. ringtoneType is 1, 2 or 3. Without the
     * permission, the type is also the request code, so onRequestPermissionsResult can tell the
     * three apart; when a rationale is needed, a dialog asks first. With the permission, the sound
     * is set at once and the pending values are cleared.
     */
    private void ensureStorageAndSetRingtone(int ringtoneType, int itemIndex) {
        DialogInterface.OnClickListener listener;

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system permission request;
                        // negative or any other button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio111275.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType
                                );
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                    Radio111275.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType
                );
            }
        }
        else {
            // Maps the menu's 1/2/3 to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM.
            switch (ringtoneType) {
                case 1: // RINGTONE
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // NOTIFICATION
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // ALARM
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from ensureStorageAndSetRingtone and use the stored
     * pendingTrackIndex. An empty results array, as happens when the request is interrupted,
     * counts as not granted. The pending values are cleared after every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] results) {
        switch (requestCode) {
        case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
        case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
        case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart through the `which` argument;
     * dismissing by back or outside touch goes to the cancel listener.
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
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        return
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ||
            android.provider.Settings.System.canWrite(this);
    }

    /**
     * Opens the system "modify system settings" screen for this package with request code 50.
     * onActivityResult then checks the grant and resumes with the saved type and index.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                            startActivityForResult(intent,
                                    50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Deliberately empty and without a super call, so whatever the base class does when the user
     * leaves is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Dialog 2 is the track-info alert built around trackInfoView, and its OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog so that the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each field from the trackInfo strings. For
     * dialog 3 it starts the fetch whose callback later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View artistLabel;
        View artistLine;
        View albumLabel;
        View albumLine;
        View yearLabel;
        View yearLine;
        View shoutcastLabel;
        View shoutcastLine;
        View descriptionLabel;
        View descriptionLine;

        if (id == 2) {
            if ( (showingTrackInfo) && (trackInfoView != null)) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    textView.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field has a heading, a divider line and a text view. All three are
                // shown together when the value is non-empty and set to GONE together otherwise,
                // so no empty heading is left behind. The same pattern repeats for album, year,
                // listener stats and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                albumLabel = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                yearLabel = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out and the scroll view knows its
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingItem != null) {
                // A final local copy for the callbacks below, because pendingItem can be cleared
                // by cancel or onDestroy while a fetch runs.
                final AudioItem turd = pendingItem;

                // For live streams, metadata is fetched in the background only when isNewHtml
                // reports a URI different from lastHtml. Otherwise the info dialog is shown
                // straight away with empty listener stats.
                if (turd.type.isLiveStream()) {
                    if (isNewHtml(turd.uri)) {
                        pendingItem = turd;
                        MetadataFetchTask task =
                            new MetadataFetchTask(
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onResult(ListenerStats stats) {
                                        showTrackInfo(turd, stats);
                                    }
                                }
                            );
                        infoTask = task;
                        task.execute(new String [] { turd.uri });
                    }
                    else {
                        showTrackInfo(turd, ListenerStats.empty());
                    }
                }
                else {
                    pendingItem = turd;
                    // Completion handler for file items. It clears the task and pending item,
                    // removes the progress dialog, and fills the dialog fields from TrackInfo or,
                    // when that is null, from the item's own title and description. It then shows
                    // dialog 2 and toasts the URI.
                    TrackInfoCallback trackInfoLoader = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            infoTask = null;
                            removeDialog(3);
                            pendingItem = null;

                            if (trackInfo != null) {
                                trackInfoTitle = turd.title;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackInfo.description;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                            else {
                                trackInfoTitle = turd.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = turd.description;

                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            showToast(turd.uri);
                        }
                    };

                    // Bundled assets are opened from the APK through an AssetFileDescriptor; other
                    // URIs go to StreamInfoTask.
                    if (turd.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoLoader);
                        infoTask = task;

                        try {
                            String filename;
                            String rootPath;
                            AssetFileDescriptor descriptor;

                            // Cope with folders & root directory files
                            filename = turd.uri;
                            rootPath = (playlist != null) ? playlist.folder : null;


                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI unchanged.
                            if ( (rootPath != null) && !"".equals(rootPath)) {
                                filename = rootPath + "/" + filename;
                            }

                            descriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor [] { descriptor });
                        }
                        catch (IOException e) {
                            // openFd throws IOException, for example for an asset stored
                            // compressed. The fallback shows the item's title and description, and
                            // the posting delays the dialog swap until this prepare call has
                            // returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        trackInfoTitle = (turd.title == null) ? getString(R.string.track_has_no_title) : turd.title;
                                        trackInfoDescription = turd.description;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        showDialog(2);
                                        showToast(turd.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(trackInfoLoader);
                        infoTask = task;
                        task.execute(new String [] { turd.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        showingTrackInfo = true;
                        trackInfoTitle = getString(R.string.track_has_no_title);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null value that differs from lastHtml; a null URI always counts as not
     * new.
     */
    private boolean isNewHtml(String html) {
        return ( (html != null) && (!html.equals(lastHtml)));
    }

    /**
     * A cache entry counts as present only with a bound cache service and a non-empty file name
     * whose resolved path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Receives live-stream stats from MetadataFetchTask, or ListenerStats.empty(). It always posts
     * to the main-thread handler before touching dialogs and fields. Example: stats with song
     * "Hit", status non-zero, 5 current and 3 unique listeners give the title item title + two
     * line breaks + "Hit", and a text block of online status, listeners, peak, max and bitrate
     * lines.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String descriptionString;

                    removeDialog(3);

                    // The empty stats value is recognised by reference, so only the instance
                    // returned by ListenerStats.empty() takes the plain-title branch.
                    if ( (stats != null) && (stats != ListenerStats.empty())) {
                        String crLf = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        descriptionString =
                            getString(
                                (stats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
                            ) + crLf;

                        descriptionString += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(stats.currentListeners),
                                Integer.valueOf(stats.uniqueListeners)) + crLf;
                        descriptionString += getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + crLf;
                        descriptionString += getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + crLf;
                        descriptionString += getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        descriptionString = "";
                    }

                    trackInfoShoutcast = descriptionString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared Toast is created once with LENGTH_SHORT,
     * and its text is replaced before each show.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the time label up lazily, because it lives in the inflated controls and may be
     * missing; a missing label makes this a no-op.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Stores the text even when no title view exists, so it is saved in the instance state and
     * used in the Stopped comparisons.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Exactly one of play or pause is visible: pause only when the service is playing and on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing;

        playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time (with the activity as
     * all three listeners) and swapping the playlist afterwards. It then scrolls back to the saved
     * row and applies any pending auto-play, using the same stopped-or-paused-elsewhere rule as
     * the connection callback.
     */
    private void refreshList() {
        SharedPreferences prefs;
        int position;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio111275
                )
            );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both a playlist and a service. When either is missing, the flags are
        // kept for the connection callback. When neither flag is set, the method returns without
        // touching them.
        if ( (playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Moves the service's position into a freshly loaded playlist before the service adopts it. If
     * the service's playlist does not match the new one, the method returns early and the service
     * is not given it. Callers assign `playlist` first, so the equals test compares the service's
     * playlist with the new list itself.
     */
    private void applyPlaylistState(Playlist newPlaylist) {
        Playlist servicePlaylist;
        AudioItem currentItem;
        int index;

        if ( (audioService != null) && (newPlaylist != null)) {
            servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    index = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist
                    if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so the rows show playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the shuffle mode stored under PLAYLIST_MODE, then falls back to the playlist's mode,
     * then to the service's, then to SEQUENTIAL. Enum.valueOf throws on a stored name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode;

        // The saved mode is read first; the fallbacks below apply when none is stored
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to both this playlist and the service's playlist when they exist, stores
     * its name for getPlaybackMode, and shows the message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        prefs = getPrefs();

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, stores it under REPEAT_MODE and
     * shows an optional toast. Manager broadcasts later reset the playlist's repeat mode to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        prefs = getPrefs();

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The current index is set even when nothing plays. Playback starts only if the adapter
     * returns an item for the index and the service is known; the service is then given this
     * playlist and a play intent for the index.
     */
    private void playTrack(int trackIndex) {
        Intent intent;
        AudioItem trackItem;
        AudioListAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        trackItem = null;

        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi rewrite the title with
                // the new track's text.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    // If the binding has been lost, the play intent is also used to bind again,
                    // and the connection callback then refreshes the controls.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A fixed preferences file name, so shuffle and repeat choices stored here are shared by all
     * code that opens this name, unlike savePosition's activity-private file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Devices whose phone type is NONE (for example Wi-Fi-only tablets) are treated as having no
     * phone; a missing TelephonyManager counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Treat it like a phone if we can't get the Telephony manager,
        // just to be on the safe side.

        return ( (telephonyManager == null) || (
                        (telephonyManager.getPhoneType()
                            !=
                        TelephonyManager.PHONE_TYPE_NONE
                    )));
    }

    /**
     * Redraws the controls only when the service is playing this playlist. The title is written
     * only when the title view has not been cached, and the one-second position loop starts when
     * playing; with no current track the time is reset to "0:00".
     */
    private void refreshPlaybackUi() {
        int currentPosition;

        if ( (audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getCurrentPosition();
                setTimeText( (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage, a valid index and a non-stream item, and for TYPE_RINGTONE a
     * phone-capable device; each refusal shows a toast naming the sound kind.
     */
    private void setRingtoneFor(int itemIndex, int ringtoneType) {
        AudioItem item;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = (playlist.isValidIndex(itemIndex)) ? (AudioItem) playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        if ( !hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Converts a RingtoneManager type constant into its display name; any other value throws
     * IllegalArgumentException. The callers pass only the three constants mapped from menu groups
     * 1 to 3.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int ringtoneNameStringResourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameStringResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameStringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameStringResourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneNameStringResourceId);
    }

    /**
     * Builds share text for an item. For example, title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". Remote items then get a space and their URI. A non-empty
     * result is passed through the listening_to string; an empty one is returned as is.
     */
    private String describeItem(AudioItem item) {
        String itemDescription;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        itemDescription = "";

        if (item != null) {
            itemDescription = item.title;

            if ( (itemDescription != null) && (itemDescription.length() > 0)) {
                haveArtist = (item.artist != null) && (item.artist.length() > 0);
                haveAlbum = (item.album != null) && (item.album.length() > 0);
                haveYear = (item.year != null) && (item.year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    itemDescription += " (";

                    if (haveArtist) {
                        itemDescription += item.artist;

                        if (haveAlbum) {
                            itemDescription += ", " + item.album;
                        }

                        if (haveYear) {
                            itemDescription += ", " + item.year;
                        }
                    }
                    else if (haveAlbum) {
                        itemDescription += item.album;

                        if (haveYear) {
                            itemDescription += ", " + item.year;
                        }
                    }
                    else if (haveYear) {
                        itemDescription += item.year;
                    }

                    itemDescription += ")";
                }

                if (item.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }

                    itemDescription += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                itemDescription = item.uri;
            }
            else {
                itemDescription = "";
            }
        }

        // Example: "Song (Band, 1999)" is formatted through listening_to; an empty description
        // stays "" so that callers can detect it and use the station name instead.
        itemDescription = (itemDescription.length() > 0) ? getString(R.string.listening_to, itemDescription) : "";
        return itemDescription;
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant is now present and a
     * request is still pending, the flow continues to the storage check; otherwise the pending
     * values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                    if (canWriteSettings()) {
                        if ( (pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                            ensureStorageAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                        }
                    }
                    else {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that makes the cache service's per-URI states match reality and the current
     * playback. Any change makes onPostExecute redraw the rows. `owner` must be assigned before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111275 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            if ( (!isCancelled()) && refresh && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object [] parameters) {
            AudioItem currentItem;
            boolean refresh;
            boolean hasNetwork;
            int count;
            AudioItem item;
            String uri;
            boolean playlistIsPlaying;
            boolean thisIsPlaying;
            boolean allowDownloading;
            CacheItem cacheItem;

            refresh = false;

            // Nothing is checked without both a playlist and a bound cache service; network
            // availability and the download conditions are sampled once per run.
            if ( (owner.playlist != null) && (owner.cacheService != null)) {
                hasNetwork = NetworkUtils.isAvailable();
                allowDownloading = CacheConditions.canDownload();

                if (owner.audioService != null) {
                    playlistIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Outside this playlist, AudioItem.empty() is compared instead of the playing
                    // item.
                    currentItem = playlistIsPlaying ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    count = owner.playlist.size();

                    // The loop also stops on cancellation, which onStop requests through
                    // cacheTask.cancel(true).
                    for (int i = 0;
                        (i < count) && !isCancelled();
                        ++i) {
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            thisIsPlaying = item.isSameAs(currentItem);

                            if (owner.cacheService.contains(uri)) {
                                cacheItem = owner.cacheService.getItem(uri);

                                // An entry marked cached is downgraded when there is no network or
                                // its file is missing. A DOWNLOADED entry is confirmed as cached
                                // only with network and an existing file, and is otherwise reset
                                // to NONE.
                                if (cacheItem.cached) {
                                    if (!hasNetwork ||
                                        !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork
                                            &&
                                        (owner.cacheService != null)
                                            &&
                                        (cacheItem.fileName != null)
                                            &&
                                        (cacheItem.fileName.length() > 0)
                                            &&
                                        new File(
                                            owner.cacheService.getPath(cacheItem.fileName))
                                                .exists()) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloading is allowed,
                                // except live streams or undownloadable items. Entries still
                                // marked PLAYING or STREAMING that are not the current item become
                                // STOPPED.
                                if (allowDownloading &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                    ||
                                        (state == CacheItem.CacheState.STREAMING))) {
                                    if (!playlistIsPlaying || !thisIsPlaying) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; each of these marks the pass as changed.
                            if (playlistIsPlaying && thisIsPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.STREAMING
                                        );
                                    }
                                    else {
                                        owner.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PLAYING
                                        );
                                    }

                                    refresh = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file and network checks run; no play states are
                    // set.
                    count = owner.playlist.size();

                    for (int i = 0;
                        (i < count) && !isCancelled();
                        ++i) {
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (owner.cacheService.contains(uri)) {
                                cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!hasNetwork ||
                                        !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork
                                            &&
                                        (owner.cacheService != null)
                                            &&
                                        (cacheItem.fileName != null)
                                            &&
                                        (cacheItem.fileName.length() > 0)
                                            &&
                                        new File(owner.cacheService.getPath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return Boolean.valueOf(refresh);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
     * the buttons, blink, time and title, then redraws the rows. POSITION_CHANGED updates the
     * time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            String action;
            String state;
            AudioService.PlaybackState playerState;
            int currentPosition;
            String titleText;
            RecyclerView.Adapter adapter;

            action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // The state extra is the name of an AudioService.PlaybackState constant, turned
                // back into the enum with valueOf.
                playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    // Preparing shows the pause button and the new now-playing text at once, stops
                    // any blink and resets time and seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);

                        if (progressPulse != null) {
                            if (timeCurrentView != null) {
                                progressPulse.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also restarts the
                        // one-second position loop, then stops the blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressPulse != null) {
                            if (timeCurrentView != null) {
                                progressPulse.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        break;
                    case Paused:
                        // Paused swaps in the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        
                        if (progressPulse != null) {
                            progressPulse.start();
                        }
                        
                        break;
                    case Stopped:
                        // Stopped resets position and time and shows play. The title is cleared
                        // unless it already reads no_track, so the no-track text is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressPulse != null) {
                            if (timeCurrentView != null) {
                                progressPulse.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        if ((statusText != null)
                            &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION (0 when absent) and
                // updates the time, plus the seek bar when one is attached.
                if (seekBar != null) {
                    currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                titleText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the current title is not no_track, which keeps the title clear after
                // a stop.
                if ((titleText != null) && (titleText.length() != 0)) {
                    if ((audioService != null)
                        &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        &&
                            (statusText != null)
                        &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        titleText = "";
                    }
                }
                else {
                    titleText = getString(R.string.no_track);
                }
                
                setTitleText(titleText);
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                titleText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");

                if (titleText != null) {
                    setTitleText(titleText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's results and installs them. Loaded and expanded playlists replace
     * `playlist`, get repeat OFF and the stored shuffle mode, are reconciled with the service and
     * are shown. Not-loaded triggers an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            String action;
            String error;
            PlaylistStatus status;
            Playlist newPlaylist;
            boolean restartPlayback;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it tests whether the service had no
                // playlist or was on the old version of this one; only then is the new list pushed
                // to the service.
                restartPlayback =
                    (audioService != null)
                        &&
                    ((audioService.getPlaylist() == null)
                        ||
                     audioService.getPlaylist().matches(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio111275_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshList();
                    // Saving straight after loading rewrites the stored file from the list now in
                    // use.
                    savePlaylist(); // Refresh local cache

                    if (restartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ( (audioService != null) && (isPlayingPlaylist())) {
                        // Matches the connection callback: if the service is paused on this list,
                        // the time label starts blinking.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressPulse != null) {
                                progressPulse.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file (for example one older than the requested max
                // age) falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlayback =
                    (audioService != null)
                        &&
                    ((audioService.getPlaylist() == null)
                        ||
                     audioService.getPlaylist().matches(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio111275_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshList();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager handed back no playlist.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.wisconsinusa.Radio111275.PlaylistManager.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING changes the screen,
                    // by stopping the refresh progress.
                    status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
        }
    }
}
