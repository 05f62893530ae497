/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, talking to it
 * by starting it with action intents and listening to its local broadcasts. onCreate either builds
 * the playlist from bundled resource arrays or asks Radio111277_PlaylistManager to load or expand
 * it; the manager's answer comes back through PlaylistManagerReceiver, which swaps the playlist
 * in, syncs it with the service and refreshes the adapter. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them, so all
 * broadcast-driven UI updates happen only between those two calls. Playback broadcasts update the
 * play/pause buttons, title, seek bar and a blinking time display. Per-track context menus add
 * track info (async tasks feeding a progress dialog and then an info dialog), caching, ringtone
 * setting with permission prompts, and sharing.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click listener for the transport buttons and the shuffle and repeat indicators,
 * and as the row-click and context-menu listener for AudioListAdapter. All three roles dispatch on
 * view ids or menu group ids and act on the same playlist and audioService fields.
 */
public class Radio111277 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Registered through the LocalBroadcastManager in onStart and unregistered in onStop, so it
     * only runs while the activity is started. It turns the service's state, position, now-playing
     * text and error broadcasts into updates of the bottom panel and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // The service reports on whatever playlist it currently holds. If that is not this
            // activity's playlist, or the service is not bound yet, every action is ignored, so
            // playback started from another screen does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the extra is missing, so each STATE_CHANGED sender
                // must include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting. Show the service's now-playing text, show the pause
                    // button and make the time steady. The bar and text are reset to 0:00 so the
                    // previous track's position does not linger while buffering.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the position goes back to zero and the play button returns. The
                    // title is blanked only when it is not already the no-track string, so an
                    // explicit no-track message survives the stop.
                    case Stopped:
                        resetPosition();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText holds the last text passed to setTrackTitle. This compares
                        // what is on screen, not the service's own text.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes the time and posts positionUpdater.
                    // positionUpdater then keeps the bar moving once a second for as long as the
                    // service reports playing.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing leaves the time where it stopped and starts the blink timer, so the
                    // frozen time flashes until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show their play state from the service, so every state change redraws the
                // whole list rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra. The seek bar is moved only
                // when it exists, because onStop nulls the field and nothing in this branch looks
                // it up again.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String str = TimeFormatter.format(position);
                    setCurrentTimeText(str);
                }
                else {
                    final int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    final String str = TimeFormatter.format(position);
                    setCurrentTimeText(str);
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is replaced by an empty title, unless the
                // title already reads no-track, which matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title as it is.
                String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }

        }

    }

    /**
     * Set in onCreate. It is used to register and unregister all three receivers, so it must exist
     * before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // playlist
    private Playlist playlist;

    //UI elements
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePreferences reads the first fully visible row from it, and
     * refreshPlaylistView scrolls it back to the saved "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the last text given to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText" and restored in onCreate, so the title survives recreation.
     */
    private String statusText;

    /**
     * Looked up in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
     * While it is null, startRefreshAnimation can only record the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * goes through the manager as an expandable playlist.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable; //true for playlists that can be refreshed

    /**
     * True only on a fresh start that did not come from a notification. The first of
     * onServiceConnected or refreshPlaylistView to run with both a playlist and a service consumes
     * it, playing track 0 when the service is free.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    //elements shown in bottom panel (music controls and status text)
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Nulled in onStop together with trackTitleView. Code that uses it checks for null first, and
     * resetPosition looks it up again.
     */
    private SeekBar seekBar;
    /**
     * Read before it is flipped. The first tick after it becomes true shows the time, and the next
     * tick hides it.
     */
    private boolean timeVisible; //controls blinker state

    // blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick sets the time view's visibility from timeVisible and then inverts the flag, so
        // consecutive ticks alternate between visible and invisible. stopBlinking forces the view
        // back to visible afterwards.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Runs on the view's thread through postDelayed and reschedules itself 1000 ms later only
        // while the service reports playing, so it ends by itself after a pause or stop. A
        // position of -1 means the service has none; the bar is given -1 and the text shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the next run is posted on
                // currentTimeView instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    //setting ringtones
    private int pendingPermissionType = -1;
    /**
     * -1 means no ringtone request is waiting. It is set together with pendingPermissionType while
     * a permission prompt or the settings screen is open. It is reset once the request runs or is
     * declined, so a late result cannot act on a stale row.
     */
    private int pendingItemIndex = -1;
    /**
     * Each sound flag gates both the context menu entry and the matching case in
     * onContextItemSelected. With the false values set here, none of those entries is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-row share entry and its handler. showShareAction decides whether
     * the toolbar share action is pinned or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created once and reused by showToast, so quick taps on shuffle or repeat replace the visible
     * message instead of queuing several toasts.
     */
    private Toast toast = null;

    // for handling delayed behaviors
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    // UI styling elements
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set by onToolbarSwatchReady when a swatch colour arrives; it also paints the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from StationUtils.getStationId. It is passed to
     * StationUtils.getStationName when share text needs a fallback.
     */
    int appNameResId = -1;

    /**
     * Each receiver field is non-null only while registered. onStart creates and registers it only
     * when the field is null, and onStop unregisters it and nulls the field, so a second onStart
     * never registers twice.
     */
    private BroadcastReceiver setRingtoneReceiver; //for receiving broadcasts
    private BroadcastReceiver playlistManagerReceiver; //for receiving broadcasts
    private BroadcastReceiver audioServiceReceiver; //for receiving broadcasts

    /**
     * True while info dialog 2 is meant to be open. Its OK and cancel listeners clear it. It is
     * saved across recreation, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isDifferentFromLastBad before a live-stream metadata fetch. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched, non-null while progress dialog 3 is working. It is
     * saved as a parcelable, so a recreated activity treats the fetch as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState while
     * the dialog shows and reapplied when onPrepareDialog fills the description row.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed onPrepareDialog for dialog 2. A null or empty value hides that
     * row's heading, divider line and text. They are saved and restored one by one with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog and onSaveInstanceState only read it when it
     * is non-null.
     */
    private View trackInfoView;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it, and
     * postTrackInfo clears it when a result arrives.
     */
    TrackInfoTask activeTask;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio111277.PlaylistCacheTask cacheTask;
    private CacheServiceHandle cacheListener;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none. It is reset to
     * -1 as soon as it has been acted on, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect and in onStop.
     * serviceBinding is set whenever bindService is called and cleared only in onStop. Together
     * they keep onStart from binding again while a bind is outstanding or complete.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until the connection delivers it and set to null again in onDestroy. Almost every use
     * checks it first, because commands are built from its own action strings and class.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder must be a ServiceBinder, otherwise this cast throws ClassCastException.
            // The service instance is read from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // update UI and playback
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist matching this one, the activity
            // adopts the service's instance. The list and the player then share one current index
            // and state. A missing or empty service playlist is replaced by the activity's own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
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
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. A pause on this playlist is left for the user to resume. Example:
                // service paused on this playlist with AutoPlayTrack 3, so canAutoPlay is false
                // and track 3 is dropped without playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack takes priority over autoPlayOnStart. Both are cleared
                // here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * On connect, "audio_cache.dat" is merged into the cache service and this screen's own cache
     * file is selected, in that order. A disconnect also drops cacheListener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111277_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }

    };

    /**
     * Returns "radio_event"; the literal is lower-cased at run time.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111277_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        // The parent activity class names come from the activity_000_classes string array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio111277.parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int themeAccentColor) {
        // -1 means no swatch colour was found. The controls then keep their current background,
        // but the accent colour is still applied to the buttons and text.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout llButtons = (LinearLayout)findViewById(R.id.music_controls);
            if (llButtons != null)
                llButtons.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(themeAccentColor);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the one used by requestWriteSettingsPermission. If write-settings
        // access is now granted and a request is waiting, it resumes through onRingtoneRequest; if
        // access is still missing, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    onRingtoneRequest(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // list and its layout manager exist before any path can call refreshPlaylistView.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111277_activity_title);

        //show radio control buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music_controls stub is inflated with the radio_controls layout. With an inflated id
        // of NO_ID, the inflated root keeps the id declared in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        //playlist controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // The buttons are looked up once here. updatePlayPauseButtons repeats the lookup for play
        // and pause if they are still null.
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

        //playlist list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Resolved once per instance; appNameResId is -1 only before this first assignment.
            appNameResId = StationUtils.getStationId(this);
        }

        // restore saved state
        boolean trackInfoPending;
        // A saved trackInfoItem means an info fetch was running, so trackInfoPending becomes true
        // even when the info dialog itself was not open.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTrackTitle writes the text both to the view and back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only when there is no saved state, so recreating the
            // activity does not repeat the auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A start from a notification never auto-plays, and neither does a recreation.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // get the playlist, loading it from the playlist manager or building it from the bundled resources
        if (!Radio111277_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111277_track_types, R.array.Radio111277_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio111277/radio_playlist_482859_504518_111277";
                expander = expander.withResources(this, R.array.Radio111277_track_files, R.array.Radio111277_track_titles, R.array.Radio111277_track_descriptions, R.array.Radio111277_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
            else {
                // reload the playlist once every 24 hours, or right away when restoring track info
                needRefreshAction = true; //can refresh it
                // The normal maximum age is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms. A max age of
                // 0 is used when info was showing or pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 1 * 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            }
        }
        else {
            // While the manager is already busy, nothing new is requested. The flags are
            // recomputed only on a fresh start, because restored values came from the bundle. The
            // refresh animation is shown if it is expanding, and the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111277_track_types, R.array.Radio111277_track_files);
                needRefreshAction = playlistExpandable; //can refresh it
            }
            if (Radio111277_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //set up the ads for the bottom
        final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        // remember display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColor take the primary colour from the toolbar theme;
        // onToolbarSwatchReady can later override it.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows the gathered track info; dialog 3 is the progress dialog shown while that
        // info is fetched.
        switch (id) {
            case 2: //track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // Both ways of dismissing the info dialog clear showingTrackInfo, so the dialog is
                // not treated as open after a save and restore.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3: //getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and drops the
                        // pending item. removeDialog discards the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share action is pinned to the toolbar with the share icon; otherwise the
        // item is removed from the menu entirely.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for playlists that can be refreshed. If a refresh animation
        // was requested before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else { //no refresh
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

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist. Without a bound service, the tap
            // does nothing.
            if (id == R.id.play) { //playlist controls
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local selection moves and the list is redrawn; a
                // missing playlist shows an error toast.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Radio111277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // The same split as previous: the service moves when it owns this playlist,
                // otherwise the playlist is advanced with MANUAL as the reason and the list is
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Radio111277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles on the saved mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. Each change is persisted and announced with a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu stores the row index as the item id and the action as the group
        // id. An id of -1 is passed straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) { //do nothing
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {

            case 6: // View track info
                // Viewing info only records the item and opens progress dialog 3. The fetch itself
                // starts in onPrepareDialog, which runs when that dialog is shown.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        showDialog(3); // get track info
                    }
                }
                return true;

            case 14: //play this track
            case 15:
                // Groups 14 and 15 both play the chosen row, through the same path as a row tap.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 11: //cache and play
                // Cache-and-play builds the play intent for AudioService with the track index,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // saved playlist file. That play intent is wrapped in a PendingIntent and handed
                // to the cache service to fire after the download. Live streams and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, Android returns an existing PendingIntent for the same intent
                        // and request code along with its old extras, so fresh codes keep each
                        // request's extras.
                        int requestCode = RequestCodes.next();

                        Playlist playlistRef = playlist;

                        String title = playlistItem.title;

                        Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

                        if (playlistRef != null) {
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111277_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
                        }

                        // lets the playlist be reloaded once the track is cached
                        Intent loadIntent = Radio111277_PlaylistManager.createLoadIntent(this, "Radio111277_playlist.json");
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntentBroadcast = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentBroadcast != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent,
                            // carrying the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playIntentBroadcast);
                            }
                            else {
                                // request download and autoplay, using intent in case service is not currently bound
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", playIntentBroadcast);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12: //cache
                // Download only, with the same live-stream and downloadable checks as
                // cache-and-play. An unbound cache service gets a DOWNLOAD intent with autoplay
                // false.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: //cancel download
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback, so the tap does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;

            case 19: //delete local file
                // Deletes the cached file for the row's URI, directly when the cache service is
                // bound and through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 16: //pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track. On any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: //stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18: //remove cache item
                // If the row is the playing track, playback stops before its cache length is reset
                // to 0, so the player is not left on a file that is being cleared. didSomething
                // triggers a single list redraw.
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                        }
                        didSomething = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                        didSomething = true;
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 1: //set this track as ringtone
                // Ringtone, notification and alarm share one flow. When write-settings access is
                // missing, the user is sent to the system settings first, and the request resumes
                // in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        onRingtoneRequest(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2: //set this track as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        onRingtoneRequest(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3: //set this track as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        onRingtoneRequest(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4: //share this track
                // The share text is built from the row's item. When buildNowPlayingText returns
                // empty, it falls back to listening_to with the station name.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String status = buildNowPlayingText(playlistItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, StationUtils.getStationName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else {
                            Toast.makeText(Radio111277.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio111277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        // Adds nothing for an invalid index. Every entry carries the row index as its item id and
        // the action as its group id, which onContextItemSelected reads back. The ringtone entry
        // also needs telephony on the device.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {

            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info task and drops the pending item and the service reference, so
        // late task callbacks find nothing pending.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();

    }

    private boolean isDifferentFromLastBad(final String link) {
        // True only for a non-null link that differs from lastBadUrl. A null link gives false,
        // which sends a live stream straight to empty stats in onPrepareDialog.
        return link != null && !link.equals(lastBadUrl);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items return true. The shuffle items leave handled false, so the superclass also
        // sees them and its result is returned. Repeat items count as handled only when a playlist
        // exists.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are saved before the manager rebuilds the
                // playlist. refreshPlaylistView later scrolls back to that saved position.
                savePreferences();
                expandPlaylist();
                getEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The service's current track is preferred: "listening to" plus its now-playing
                // text (skipped when it is the no-track string), then a space and the item URI
                // when that is shareable. Otherwise the local current item goes through
                // buildNowPlayingText. An empty result falls back to the station name.
                String status = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            status = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0)
                            status += " ";
                        status += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        status = buildNowPlayingText(playlistItem);
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationUtils.getStationName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            return (superResult == true);
        }

        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause, so they are current
        // whenever the activity may be killed.
        savePreferences();

        retainingInstance = false;

    }

    @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog. For dialog 2 it fills each optional row from the trackInfo
        // fields; for dialog 3 it starts the fetch that will later replace it with dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View itemHeading = trackInfoView.findViewById(R.id.artist_heading);
                View itemLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, statistics and description rows all follow one rule:
                // heading, line and text are visible only for non-empty text. showTrackInfo sets
                // artist, album and year to "", so info built there hides those three rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                itemHeading = trackInfoView.findViewById(R.id.album_heading);
                itemLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                itemHeading = trackInfoView.findViewById(R.id.year_heading);
                itemLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                itemHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                itemHeading = trackInfoView.findViewById(R.id.description_heading);
                itemLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.VISIBLE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through post, so it runs after the
                        // dialog has laid out its content; before layout there is nothing to
                        // scroll.
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (itemHeading != null)
                        itemHeading.setVisibility(View.GONE);
                    if (itemLine != null)
                        itemLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

            }
        }
        else if (id == 3) { // get track info
            // Live streams ask MetadataFetchTask for listener stats, unless the URI equals
            // lastBadUrl, in which case empty stats are posted at once. Other items read tags
            // through AssetInfoTask for bundled assets or StreamInfoTask otherwise, and the
            // results go to Radio111277_TrackInfoCallback.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) { // online stream
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;

                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(final ListenerStats stats) {
                                postTrackInfo(item, stats);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        postTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            new Radio111277_TrackInfoCallback(Radio111277.this, item).onTrackInfo(info);
                        }
                    };

                    if (item.isAsset()) { // bundled asset file
                        AssetInfoTask task = new AssetInfoTask(callback);
                        activeTask = task;
                        try {
                            String path = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder is prefixed to asset paths. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens the URI as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe) {
                            // On a failed open, the pending state is cleared and the dialog
                            // removal plus error toast are posted. They then run after the current
                            // onPrepareDialog call has returned.
                            ioe.printStackTrace();
                            activeTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio111277.this, R.string.error_could_not_open_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else { // local file
                        StreamInfoTask task = new StreamInfoTask(callback);
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No item is pending, so the dialog is closed through the handler with a no-track
                // error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio111277.this, R.string.error_no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the pendingPermissionType values used by onRingtoneRequest.
        // Code 3 maps to ringtone type 4, as it does there. The pending fields are reset whether
        // or not access was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // refresh an expandable playlist depending on the playlist manager's state
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio111277_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long softExpirationMillisecs = 1 * 24 * 60 * 60 * 1000L; //once a day
                loadPlaylist(softExpirationMillisecs);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. onCreate then treats its presence as a
        // pending fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise no offset is
        // written, and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /** Binds to audio services and displays audio playback status.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is reread on every start, so changes made elsewhere apply when the
        // user returns.
        streamingMode = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running. The
        // connection callback then completes the playlist handoff and any pending auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five playback broadcasts handled by AudioServiceReceiver; the DEFAULT
        // category is added to the filter.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts for
        // this screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // update buttons based on binding status, and also to support rotation changes
        updatePlaybackUi();

    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setLoadedPlaylist slot rather
        // than in the intent. The intent carries only the target file name. expandPlaylist
        // overwrites the same slot.
        Intent saveIntent = new Intent("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.action.SAVE", null, this, Radio111277_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111277_playlist.json");
        Radio111277_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /** Broadcast receiver for the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /** Broadcast receiver to update the playlist when it is loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results for the playlist requested by loadPlaylist or
         * expandPlaylist; errors only stop the refresh animation.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The service should receive the
                // new playlist if it has none, or if it holds one matching the old playlist. A
                // service playing another screen's playlist is left alone.
                boolean playerServiceNeedsPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playerServiceNeedsPlaylist = true;
                }

                // The loaded playlist gets repeat OFF and the saved shuffle mode, whatever values
                // it carried when it was stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist receivedPlaylist = Radio111277_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {

                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved again here. The expanded one is not,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist(); // save the loaded playlist

                    if (playerServiceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After a swap, a paused service on this playlist resumes the blinking time
                    // display.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            }
            else if ("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerServiceNeedsPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playerServiceNeedsPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist receivedPlaylist = Radio111277_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {

                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playerServiceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // The animation stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING causes a visible change.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

            }

        }

    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist matches this one. Most
        // service-facing UI updates depend on it.
        return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the method reports
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE disables
        // the ringtone option.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio111277_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was issued, even if it never connected, and clears both flags so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Dropping trackTitleView makes updatePlaybackUi rewrite the title on the next onStart,
        // because it sets the title only when that field is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void loadPlaylist(long maxAgeMillis) {
        // load the playlist and (if needed) expand it
        Intent loadIntent = new Intent("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.action.LOAD", null, this, Radio111277_PlaylistManager.class);
        // The manager reads the file and, judging by the data's age against MAX_AGE_MILLISECS,
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 asks for the stored file to be
        // treated as too old.
        loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111277_playlist.json");
        loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111277_PlaylistManager.class);

        // Seeds the manager's static slot with a playlist that carries path, source, modes and
        // owner but no tracks. The track resource ids travel in the intent for the manager to fill
        // in. PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the animation started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111277/radio_playlist_482859_504518_111277";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio111277_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111277_track_files);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111277_track_titles);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111277_track_descriptions);

        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111277_track_types);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111277_playlist.json");
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap in the new playlist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio111277);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the "listIndex" written by savePreferences, or to row 0 when nothing
            // was saved.
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        //if we have an auto-play position, and audio service isn't already playing this playlist
        if (playlist != null && audioService != null) {
            // Applies the same auto-play rule as onServiceConnected. If the service is not bound
            // yet, the flags stay set, so the connection callback can still act on them.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }

    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // play this track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    private void applyThemeColor(final int color) {

        // -1 means the primary colour comes from the toolbar theme. Without that theme attribute,
        // primaryColor keeps its previous value. The chosen colour tints play, pause and stop, and
        // colours the title and time text.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme primaryTheme = ThemeUtils.getThemeStyle(this, toolbarTheme);
                int primary = ThemeUtils.getPrimaryColor(primaryTheme);
                primaryColor = primary;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        // The accent colour is taken from the same toolbar theme, with primaryColor as the
        // fallback passed to getAccentColor.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme secondaryTheme = ThemeUtils.getThemeStyle(this, toolbarTheme);
            int secondary = ThemeUtils.getAccentColor(secondaryTheme, primaryColor);
            secondaryColor = secondary;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor); //text color
        TextView currTime = (TextView)findViewById(R.id.time_current);
        if (currTime != null)
            currTime.setTextColor(primaryColor); //text color
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE. Scroll position and player state go to
        // getPreferences, which is private to this activity.
        return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Lookup order: saved preference, then the activity playlist's mode, then the service's
        // mode, then SEQUENTIAL. A saved name outside ShuffleMode makes valueOf throw, and a
        // playlist with a null mode returns null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;

    }

    private void savePreferences() {

        // save list scroll position and player state
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list or a row taller than the screen, is stored as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists. commit writes synchronously before returning.
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }

    }

    /**
     * This builds the share text. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". Album "B" with year "1999" gives "Song (B, 1999)", and a year alone gives "Song
     * (1999)". Remote items get " " plus the URI appended. Without a title the URI alone is used.
     * A non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // When the item has a shareable URI, the text becomes the title plus a space plus
                // the URI. Otherwise it is the title alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void onRingtoneRequest(final int type, final int itemIndex) {
        // The pending fields stay set while the system prompt is open, so
        // onRequestPermissionsResult knows which row and type to resume. The request code equals
        // the type.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, a confirm dialog comes first; OK requests
            // the permission, and cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio111277.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With storage access granted, type 3 is mapped to ringtone type 4 as in
        // onRequestPermissionsResult, and the pending request is cleared.
        switch (type) {
            case 1:
                startSetRingtone(itemIndex, 1);
                break;
            case 2:
                startSetRingtone(itemIndex, 2);
                break;
            case 3:
                startSetRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult picks up the answer. Any other button or a dismissal drops the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both OK and Cancel, so callers must tell them apart by the
        // which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void startSetRingtone(final int itemIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and telephony for type 1. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService. The
                    // service reports back through the broadcasts that SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        // Only 1, 2 and 4 are valid. Callers must pass the mapped ringtone type, not the menu
        // group, because any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    void postTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Called from a task callback. The pending state is cleared at once, and the dialog swap
        // is posted to the handler created with the activity.
        activeTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, stats);
                    // The scroll offset is reset so each new info dialog opens at the top, and the
                    // info dialog is shown after the progress dialog is removed.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        String shoutcastText;
        // Only the exact ListenerStats.empty() instance, compared by identity, counts as no stats.
        // With stats, a non-empty song title is appended after two line separators. Example: item
        // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // Each statistic is a separate line. streamStatus 0 reads offline and any other value
            // reads online, followed by current with unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The local playlist and the service's playlist can be different objects, so both are
        // updated before the mode is persisted. A null message, as from the options menu, changes
        // the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The repeat mode goes to the service through its setter and to the local playlist, then
        // into REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        // An empty or null message shows nothing. The one shared toast is retexted and shown
        // again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when playing and the service owns this playlist; otherwise
        // the play button shows. Exactly one of the two is visible whenever both views exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    private boolean cachedFileExists(final String path) {
        // False without a bound cache service or for an empty path. Otherwise the path is resolved
        // by the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    // copies the service's current track position into a newly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(final Playlist loadedPlaylist) {
        // When the service holds a different object matching the loaded playlist, its current
        // track is located in the loaded one: the service's own index if that row is still the
        // playing item, else by item equality, else by URI. Example: the playing item moved from
        // row 4 to row 6, indexOf finds 6, and that becomes current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the loaded playlist's own current index untouched.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied and the loaded playlist is given to the service
                // even when the service had none.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            // The view is looked up lazily, because calls can arrive before the controls are found
            // or after fields were cleared.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when no title view exists, so saved state still carries the
        // text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The local selection moves first, so the list highlights the row even when playback
            // cannot start.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi rewrite the title from the service's
            // new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up. Otherwise the timer stops and the
        // time is left visible, whatever the last tick did.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        if (seekBar == null) {
            // Re-finds the seek bar after onStop cleared it, then shows position 0 as 0:00.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startRefreshAnimation() {
        boolean pending;
        // With the menu item present, the animation starts now and nothing stays pending.
        // Otherwise refreshAnimating records it for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and always clears the pending flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is set only when no title
        // view is cached, and positionUpdater is posted only while playing and the time view
        // exists.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // synchronizes the cache states of the playlist items with the cache and audio services
    static final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before the task runs, because doInBackground dereferences it without a check
         * and reads the activity's playlist and services from the worker thread.
         */
        Radio111277 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both CacheConditions flags are read once per run and apply to every track in the
                // loop.
                final boolean wifiOnly = CacheConditions.isStorageAvailable();
                final boolean autoCache = CacheConditions.canDownload();

                // With the player bound, each track's cache entry is reconciled. A cached entry
                // loses its downloaded mark unless the first flag holds and its file exists. A
                // DOWNLOADED entry is re-marked downloaded or reset to NONE by the same test.
                // QUEUED entries download when the second flag holds, and PLAYING or STREAMING
                // entries that are not the playing item become STOPPED.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands for no
                    // current track, so isSameAs is false for every row.
                    AudioItem currentItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int numTracks = (activity.playlist.size());

                    for (int j = 0; j < numTracks; ++j) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(j);
                        if (playlistItem != null) {
                            String remoteUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(remoteUri)) {
                                CacheItem item = activity.audioCacheService.getItem(remoteUri);
                                if (item.cached) {
                                    boolean keepPinned = wifiOnly && activity.cachedFileExists(item.fileName);
                                    if (!keepPinned) {
                                        activity.audioCacheService.setDownloaded(remoteUri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPinned = wifiOnly && activity.cachedFileExists(item.fileName);
                                    if (keepPinned) {
                                        activity.audioCacheService.setDownloaded(remoteUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The row that is actually playing gets STREAMING or PLAYING from the
                            // service, or PAUSED, whether or not it had a cache entry.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the downloaded marks are reconciled. continue skips
                    // entries that need no change, so they do not set needUpdate.
                    int numTracks = (activity.playlist.size());
                    for (int j = 0; j < numTracks; ++j) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(j);
                        if (playlistItem != null) {
                            String remoteUri = playlistItem.uri;
                            if (activity.audioCacheService.contains(remoteUri)) {
                                CacheItem item = activity.audioCacheService.getItem(remoteUri);
                                if (item.cached) {
                                    boolean keepPinned = wifiOnly && activity.cachedFileExists(item.fileName);
                                    if (keepPinned)
                                        continue;
                                    activity.audioCacheService.setDownloaded(remoteUri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean keepPinned = wifiOnly && activity.cachedFileExists(item.fileName);
                                    if (keepPinned) {
                                        activity.audioCacheService.setDownloaded(remoteUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Reports whether any entry changed, which decides whether onPostExecute redraws the
            // list.
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Runs on the main thread. The redraw is skipped when the task was cancelled, nothing
            // changed or the list view is gone.
            Boolean result = (Boolean)o;

            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

}
