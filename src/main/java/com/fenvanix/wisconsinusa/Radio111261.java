/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService. The playlist comes from one of two places. A static playlist is built straight
 * from resource arrays. An expandable one is loaded or expanded by the Radio111261_PlaylistManager
 * service, which answers with local broadcasts to PlaylistManagerReceiver. onStart binds
 * AudioService and registers three local receivers, and onStop undoes both, so service-dependent
 * work must cope with audioService still being null. The playlist object is shared by the
 * activity, the list adapter and the service; transferPlaybackState and isPlayingThisPlaylist keep
 * them in step. Context-menu actions lead into track-info dialogs, cache downloads and a ringtone
 * flow that parks its action and index in pending fields across permission dialogs.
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
 * Activity for one radio screen. It is its own click listener for the control buttons and its own
 * item-click and context-menu listener for the playlist rows, so the adapter built in
 * refreshAdapter reports back to onItemClick and onCreateItemContextMenu.
 */
public class Radio111261
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set from the key of onToolbarSwatchReady and used as the background of the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * -1 means not set yet; onCreate fills it from StationUtils.getStationId, and the share paths
     * pass it to StationUtils.getStationName for their fallback message.
     */
    int appColor = -1;
    /**
     * Action code (one of the PERMISSIONS_CODE_READ_* values) remembered while a permission or
     * settings dialog is open; -1 means nothing is pending.
     */
    private int pendingPermissionAction = -1;
    /**
     * Despite its name, this holds the playlist index of the item waiting to become a sound;
     * onRequestPermissionsResult passes it to saveRingtone as the index; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a reconciliation never outlives the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;
    private int toolbarTextColor = 0xDFFFFFFF; // 87% white
    private int toolbarTintColor = 0xDFFFFFFF; // 87% white
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It survives recreation through the bundle and is
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null the progress dialog is considered
     * active; it is parcelled into the bundle so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running info or metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared by every result callback.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared by isNewBadHtml: a live stream whose URI equals this value skips the
     * metadata fetch. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding is true between bindService and onServiceConnected; serviceBound is true
     * after it. onStart checks both so it never binds twice, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them; ringtone, notification and alarm start off, and share
     * starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blink runnable on each tick while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * True when the playlist is loaded and expanded by the playlist manager service, rather than
     * built from resources. It decides whether onStop saves, whether onRestart reloads, and
     * whether the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected and refreshAdapter that has both a playlist and a service consumes it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed on the main thread, so it posts onto the main
     * looper. The async track-info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh menu item, or null before the menu exists or when the refresh action is hidden.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner later; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. OK and cancel clear it, and
     * onSaveInstanceState stores it so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by this activity. The adapter and often the service hold the same object,
     * so changes to its index or modes show up in both.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheServiceRef;
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh create. -1 means no request;
     * it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Lowercases the prefix and appends the suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Radio"; }

    /**
     * Parent activity class names come from a string-array resource instead of code.
     */
    @Override
    public String[] getParentClassNamesArray()
    { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    /**
     * Asks the shared static helper, keyed by "material", whether the parent screen can be
     * navigated to.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Order matters: the controls must be inflated before the buttons are looked up, and the
     * instance state must be restored before the playlist branch, because that branch reads
     * showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create the activity and set up our custom stuff. This includes:
        //
        // * hooking up click handlers for the play/pause/stop buttons
        // * loading or building the playlist

        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111261_activity_title);

        // The controls sit in a ViewStub. A layout without that stub skips the inflation and
        // leaves the buttons null, which the null checks below allow for.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflate the controls view.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) // unable to inflate
            {
                // Hides the stub if inflate gives nothing back, so no empty placeholder stays in
                // the layout.
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the on-click handlers for the control buttons
        playButton = (ImageButton) findViewById(R.id.play);
        // Each control button is optional; a missing one is left null and simply gets no click
        // handler.
        if (playButton != null)
        { playButton.setOnClickListener(this); }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        { pauseButton.setOnClickListener(this); }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize it, so
        // notifyDataSetChanged calls avoid a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while still -1, so an id that is already set is kept.
        if (appColor == -1)
        { appColor = StationUtils.getStationId(this); }

        // Becomes true if the track-info dialog was open or a fetch was pending before recreation.
        // The expandable branch then loads with a zero max age instead of one day.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            // recover the instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState character for character,
            // or the value is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pendingTrack means the progress dialog was up. The managed dialog is
            // shown again, and onPrepareDialog restarts the fetch with this track.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            { showingInfo = true; }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status line right away, instead of waiting for the service to
            // rebroadcast it.
            if (statusText != null)
            { setTrackTitle(statusText); }
            // The saved spinner request is restored here; onCreateOptionsMenu starts the spinner
            // once the refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The autoplay index is ignored when recreating from saved state, so a rotation does
            // not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a rotation (saved state present) or a tap on the
        // notification (fromNotification true) gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // A load or expand already in flight will broadcast its result to PlaylistManagerReceiver,
        // so no second request is started here.
        if (Radio111261_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Chained assignment: both flags get the expandability result, but only on a fresh
                // create; after recreation the saved values are kept.
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio111261_track_types,
                        R.array.Radio111261_track_files);
            }
            // The spinner is shown only for an expand, not for a plain load.
            if (Radio111261_PlaylistManager.isExpanding(this))
            { startRefreshSpinner(); }
        }
        else
        {
            // No manager work is running, so this branch decides how to get the playlist now.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio111261_track_types,
                    R.array.Radio111261_track_files);

            if (playlistExpandable)
            {
                // First load from storage, expand only if missing or it's
                // time to refresh the list.
                needRefreshAction = true;
                // Loads the saved playlist file. The max age is zero when the track-info dialog is
                // involved, and otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day. The
                // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist((showingTrackInfo || showingInfo) ? 0L : 86400000L);
            }
            else
            {
                // Set up the static playlist information.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio111261/radio_playlist_482859_504518_111261";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio111261_track_files,
                        R.array.Radio111261_track_titles,
                        R.array.Radio111261_track_descriptions,
                        R.array.Radio111261_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the stored preference when there is one, so the
                // user's last choice survives a restart; repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        { displayRotation = display.getRotation(); }

        // -1 makes applyToolbarColors read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start, so a change made elsewhere takes effect when the
        // user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so an onStart that runs again before the connection arrives
            // does not bind a second time.
            serviceBinding = true;

            // bind to the audio service, creating it if necessary
            Intent intent = new Intent(
                    "com.fenvanix.wisconsinusa.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. audioService stays null
            // until serviceConnection.onServiceConnected is called, which is asynchronous.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null and is nulled again in onStop, so registration
        // and unregistration stay paired across start and stop cycles.
        if (audioReceiver == null)
        {
            // Setup the filter for when stuff happens in the service that we need
            // to know about.
            IntentFilter audioFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            // Local broadcasts are matched against this filter as well, so senders must include
            // the default category for the receiver to see them.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            { localBroadcastManager.registerReceiver(audioReceiver, audioFilter); }
        }

        if (ringtoneReceiver == null)
        {
            // Setup the filter for the ringtone service results.
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            { localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter); }
        }

        if (playlistReceiver == null)
        {
            // Setup the filter for the playlist manager results.
            IntentFilter playlistFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            { localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter); }
        }

        // This returns at once while the service is still unbound. On the first start the UI is
        // synced from onServiceConnected instead.
        syncPlaybackUi();
    }

    @Override
    protected void onResume()
    { super.onResume(); }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and the playback cursor every time the activity leaves
        // the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped when the manager is already saving or expanding; an expand started here is told
        // to save its own result.
        if (playlistExpandable && !Radio111261_PlaylistManager.isSavingOrExpanding(this))
        { savePlaylist(); }

        if (syncTask != null)
        {
            // Passing true may interrupt a reconciliation that is still running.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding while the bind is still pending is allowed, and it drops the pending
            // connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) // unregister
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes the next syncPlaybackUi reload the title from the
        // service, and resetProgress looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a stopped activity does not restart the spinner from
        // stale state.
        stopRefreshSpinner();
        stopBlinking();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { return super.onPrepareOptionsMenu(menu); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is always pinned to the toolbar with a fixed icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin that was requested before
        // the menu existed starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            { startRefreshSpinner(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // false means the base class gets a chance to handle the item after the switch.
        boolean result;

        switch (item.getItemId())
        {
            // The shuffle cases change the mode but still leave result false, so the base class
            // also sees these items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // The repeat cases need a playlist; without one, the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                { result = false; }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                { result = false; }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                { result = false; }
                break;

            case R.id.stop:
                if (audioService != null)
                { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
                result = true;
                break;

            // Message order: the service's now-playing text (unless empty or the no_track text)
            // plus a shareable URI; otherwise a description of the playlist's current item;
            // otherwise the station name.
            case R.id.share:
            {
                String msg = "";
                String trackName;
                // The service branch wins whenever it has a current track, even if that track
                // belongs to another playlist.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track)))
                    { msg = getString(R.string.listening_to, trackName); }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        // Example: now-playing text "Song" with a shareable URI u gives the
                        // listening_to text for "Song", then a space, then u; with no text it is
                        // just u.
                        if (msg.length() > 0)
                        { msg += " "; }
                        msg += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    { msg = describeItem(playlist.getCurrentItem()); }
                }

                if (msg.length() == 0)
                { msg = getString(R.string.listening_to, StationUtils.getStationName(this, appColor)); }

                // Sent as a plain-text ACTION_SEND, so any app that accepts shared text can
                // receive it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                result = true;
                break;
            }

            case R.id.refresh:
                // Saves the scroll position first, because the expanded playlist replaces the
                // adapter contents and refreshAdapter scrolls back to the stored index.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                // This item always shows the no-current-track message and never scrolls the list.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            // The base class's answer becomes the result for anything not handled in the switch
            // above.
            if (!super.onOptionsItemSelected(item))
            { result = false; }
            else
            { result = true; }
        }

        return result;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A stale position, or a menu opened before the playlist exists, gives no menu entries at
        // all.
        if (playlist == null || !playlist.isValidIndex(position))
        { return; } // out of range

        // Each entry's item id is the row position and its group id is the action.
        // onContextItemSelected reads the index back from getItemId and picks the action from
        // getGroupId.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
        { menu.setHeaderTitle(R.string.audio_context_menu_title); }

        // The ringtone entry also needs a phone radio; hasPhoneService is false on devices whose
        // phone type is NONE.
        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(GROUP_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(GROUP_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        // Item id -1 is not a row position this menu produced, so the base class handles it.
        if (itemIndex == -1)
        { return super.onContextItemSelected(item); }

        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The track is recorded first; showDialog then runs onPrepareDialog, which
                        // starts the fetch for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Becoming a system sound needs the write-settings grant on API 23 and above.
                    // Without it the user is sent to the system screen, and onActivityResult
                    // resumes with the remembered action and index.
                    if (canWriteSettings())
                    { saveRingtoneOrPermission(PERMISSIONS_CODE_READ_RINGTONES, itemIndex); }
                    else
                    { requestWriteSettingsPermission(PERMISSIONS_CODE_READ_RINGTONES, itemIndex); }
                }
                return true;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    { saveRingtoneOrPermission(PERMISSIONS_CODE_READ_NOTIFICATION_SOUNDS, itemIndex); }
                    else
                    { requestWriteSettingsPermission(PERMISSIONS_CODE_READ_NOTIFICATION_SOUNDS, itemIndex); }
                }
                return true;

            case GROUP_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    { saveRingtoneOrPermission(PERMISSIONS_CODE_READ_ALARM_SOUNDS, itemIndex); }
                    else
                    { requestWriteSettingsPermission(PERMISSIONS_CODE_READ_ALARM_SOUNDS, itemIndex); }
                }
                return true;

            case GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0)
                            { msg = getString(R.string.listening_to, StationUtils.getStationName(this, appColor)); }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                    }
                    else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

                    if (intent != null)
                    { startActivity(intent); }
                }
                return true;

            // Builds a PLAY intent for this track and wraps it in a PendingIntent, so the cache
            // service can start playback itself once the download finishes.
            case 11: // caching+play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes from RequestCodes.next() keep this PendingIntent
                        // apart from the load-intent one below; PendingIntents with equal intents
                        // and the same request code would otherwise be shared.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent =
                                new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null,
                                        this, AudioService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        { intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id); }
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        { intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title); }
                        // Also passes a PendingIntent that reloads the saved playlist file, so the
                        // audio service can get the playlist if it has none when the autoplay
                        // intent runs.
                        Intent loadIntent = Radio111261_PlaylistManager.createLoadIntent(this, "Radio111261_playlist.json");
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // getService with flags 0 is not expected to return null, but a null
                        // result stops the request with a message and starts no download.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent to AudioCacheService as a DOWNLOAD intent carrying the URI and the
                        // autoplay intent.
                        if (audioCacheService != null)
                        { audioCacheService.download(audioItem.uri, false, true, pendingIntent); }
                        else
                        {
                            Intent cacheIntent =
                                    new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: // queue caching
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only downloadable items that are not live streams can be queued; the others
                    // are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        { audioCacheService.download(audioItem.uri); }
                        else
                        {
                            Intent cacheIntent =
                                    new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }

            case 13: // cancel cache
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    { audioCacheService.cancelDownload(audioItem.uri); }
                }
                return true;
            }

            case 14:
            case 15: // play
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: // pause
            {
                // Pause and stop act only when the selected row is the current item of the
                // playlist the service is playing; otherwise they do nothing.
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex))
                {
                    // Autoplay is turned off first, so the stopped or paused player does not move
                    // on to the next track by itself.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: // stop
            {
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: // clear
            {
                if (audioService != null && playlist != null)
                {
                    boolean wasReset = false;
                    // For the current track, playback stops before its cache length is reset to 0;
                    // for any other track, only the cache length is reset, and only when the cache
                    // service is bound.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        { audioCacheService.setLength(playlist.getUri(itemIndex), 0); }
                        wasReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLength(playlist.getUri(itemIndex), 0);
                        wasReset = true;
                    }

                    // The list is redrawn only when something was reset, so the rows show the
                    // cleared cache state.
                    if (wasReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        { adapter.notifyDataSetChanged(); }
                    }
                }
                return true;
            }

            case 19: // delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Like the download cases, this calls the bound cache service directly or
                        // falls back to a DELETE intent that carries the item's URI.
                        if (audioCacheService != null)
                        { audioCacheService.deleteDownload(audioItem.uri); }
                        else
                        {
                            Intent delIntent =
                                    new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            startService(delIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onUserLeaveHint()
    { }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: the activity creates each id once and caches it until removeDialog, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        LayoutInflater inflater;
        AlertDialog.Builder builder;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflate the track info dialog layout
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields after the dialog is built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Set up the dialog to use the track info view.
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both ways of closing the dialog clear the flag, so a later
                                // rotation does not open the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                // set dialog message
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // cancelable
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the fetch, forgets the track and removes the dialog, so the
                        // next showDialog builds a fresh one and onPrepareDialog starts a new
                        // fetch.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return(result);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                { break; }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    { titleView.setText(trackInfoTitle); }
                    else
                    { titleView.setText(getString(R.string.track_has_no_title)); }
                }

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each detail block (artist, album, year, listener stats, description) shows
                    // its heading, divider and text only when its value is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null)
                        { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null)
                        { artistLine.setVisibility(View.GONE); }
                        if (artistText != null)
                        { artistText.setVisibility(View.GONE); }
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null)
                        { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null)
                        { albumLine.setVisibility(View.GONE); }
                        if (albumText != null)
                        { albumText.setVisibility(View.GONE); }
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null)
                        { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null)
                        { yearLine.setVisibility(View.GONE); }
                        if (yearText != null)
                        { yearText.setVisibility(View.GONE); }
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null)
                        { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null)
                        { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null)
                        { shoutcastText.setVisibility(View.GONE); }
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null)
                        { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the scroll position once the layout is done.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null)
                        { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null)
                        { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem currentTrack = pendingTrack;
                // With no pending track (for example, a restored progress dialog whose fetch has
                // already finished), the dialog is removed in a posted runnable, after the current
                // show call returns.
                if (currentTrack == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            { removeDialog(DIALOG_GETTING_TRACK_INFO); }
                        });
                    }
                    break;
                }

                if (currentTrack.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml is shown right away with empty
                    // listener stats, without a metadata request.
                    if (isNewBadHtml(currentTrack.uri))
                    {
                        pendingTrack = currentTrack;
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onResult(ListenerStats stats)
                            { showTrackInfo(currentTrack, stats); }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        // The metadata callback goes through showTrackInfo, which posts to the
                        // main thread before touching dialogs.
                        task.execute(new String[]{currentTrack.uri});
                    }
                    else
                    { showTrackInfo(currentTrack, ListenerStats.empty()); }
                    break;
                }

                pendingTrack = currentTrack;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (info != null)
                                    {
                                        trackInfoTitle = info.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    else
                                    {
                                        // With no info the item's own title is used and artist,
                                        // album and year are blank, so their blocks are hidden.
                                        trackInfoTitle = currentTrack.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    // Non-stream tracks never have listener stats, so that block
                                    // is always hidden for them.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentTrack.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (currentTrack.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        String assetName = currentTrack.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens
                        // "a.mp3".
                        if (folder != null && !"".equals(folder))
                        { assetName = folder + "/" + assetName; }
                        // openFd throws IOException when the asset cannot be opened; the catch
                        // below then drops the pending state and removes the progress dialog.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                { removeDialog(DIALOG_GETTING_TRACK_INFO); }
                            });
                        }
                    }
                }
                else
                {
                    // Any other track is read from its URI by StreamInfoTask, with the same
                    // callback.
                    StreamInfoTask task = new StreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{currentTrack.uri});
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Runs as the metadata task's result. The pending fields are cleared first, so a cancel
     * arriving afterwards finds no task to stop.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler == null)
        { return; }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed before the info dialog is shown, so the two never
                // stack.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                applyTrackInfo(item, stats);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    private void applyTrackInfo(AudioItem item, ListenerStats stats)
    {
        String newline;
        // Stats are used only when present and not the instance returned by ListenerStats.empty();
        // otherwise only the item title is shown.
        if (stats != null && stats != ListenerStats.empty())
        {
            newline = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", a blank line,
            // then "Song".
            if (stats.getSongTitle().length() > 0)
            { trackInfoTitle = item.title + newline + newline + stats.getSongTitle(); }
            else
            { trackInfoTitle = item.title; }

            // Builds five lines joined by the platform line separator: online or offline (any
            // non-zero streamStatus means online), current and unique listeners, peak, maximum and
            // bitrate.
            trackInfoShoutcast =
                    getString(stats.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +

                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners) + newline +

                    getString(R.string.metadata_peak_listeners,
                            stats.peakListeners) + newline +

                    getString(R.string.metadata_max_listeners,
                            stats.maxListeners) + newline +

                    getString(R.string.metadata_bitrate,
                            stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata has no artist, album or year, so those blocks are blanked and hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URI is never new. While lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String infoUrl)
    { return (infoUrl != null && !infoUrl.equals(lastBadHtml)); }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        { return; }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play gives the service this playlist first, then asks for its current index (0 when
            // there is no playlist).
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, previous and next are sent to the service.
            // Otherwise only the local cursor moves and the list is redrawn; nothing starts
            // playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous(); // step back in the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                { adapter.notifyDataSetChanged(); } // refresh playlist
            }
            else
            { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL); // advance playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                { adapter.notifyDataSetChanged(); } // refresh playlist
            }
            else
            { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between the two modes and shows a short toast naming
            // the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            { setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
            else
            { setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A null playlist or repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK,
            // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            Playlist.RepeatMode data = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (data)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // The manager's last status decides the reload: an expanded list is expanded again,
            // and a saved list is loaded if it is less than one day old.
            PlaylistStatus status = Radio111261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            { expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED)
            { loadPlaylist(86400000L); } // 24 hours, one day
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch must not call back into a destroyed activity, so it is cancelled here.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the action code passed to requestPermissions, and
        // pendingPermissionType holds the item index, so each grant becomes saveRingtone(index,
        // type).
        switch (requestCode)
        {
            case PERMISSIONS_CODE_READ_RINGTONES:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                { saveRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE); }
                break;

            case PERMISSIONS_CODE_READ_NOTIFICATION_SOUNDS:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                { saveRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION); }
                break;

            case PERMISSIONS_CODE_READ_ALARM_SOUNDS:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                { saveRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM); }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared whatever the outcome, including denial and codes handled by
        // the base class.
        pendingPermissionAction = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the system write-settings screen. The grant is checked again because the
        // result code does not say whether it was given.
        if (requestCode == PERMISSIONS_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionAction != -1 && pendingPermissionType != -1)
                { saveRingtoneOrPermission(pendingPermissionAction, pendingPermissionType); }
            }
            else
            {
                pendingPermissionAction = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Only a pending fetch is stored; onCreate treats its presence as the progress dialog
        // having been open.
        if (pendingTrack != null)
        { savedState.putParcelable("GettingTrackInfo", pendingTrack); }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the dialog is showing; otherwise
        // trackInfoScrollY keeps its last value and is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog fields are always saved, so onPrepareDialog can refill a restored dialog
        // without fetching again.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set while the framework retains state for a configuration change, and
        // onPause clears it again.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions (such as a row that no longer has a position) are ignored.
        if (position < 0)
        { return; } // illegal request

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reacts to local broadcasts from the audio service while this activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
            { return; }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name; a missing or unknown STATE extra makes it
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // While preparing, the pause button shows, the time reads 0:00 and blinking
                    // stops.
                    case Preparing:
                        if (audioService != null)
                        { setTrackTitle(audioService.getNowPlayingText()); }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        { setTrackTitle(""); }
                        break;

                    case Playing:
                        // syncPlaybackUi also schedules the one-second progress updates.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed time blinks until another state calls
                        // stopBlinking.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                { adapter.notifyDataSetChanged(); } // refresh playlist
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
            {
                int pos;
                if (seekBar != null)
                {
                    // The seek bar is optional; the time text is updated either way.
                    pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String line = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A text that arrives while the player is
                // stopped is blanked, unless the status already shows no_track.
                if (line == null || line.length() == 0)
                { line = getString(R.string.no_track); }
                else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                { line = ""; }
                setTrackTitle(line);
            }
            else if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action gets here, since TRACK_CHANGED fails the first test. A
                // non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                { setTrackTitle(errorMessage); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests made by this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service is updated only when it
                // has no playlist or is playing a list that matches the old one.
                boolean updateService =
                        (audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                        ? true : false;

                // Preserve playback state and shuffle mode across
                // load of a new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over its result through a static getter, not through the
                // intent.
                Playlist list = Radio111261_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshAdapter();
                    // A freshly loaded list is written back through the manager, so the stored
                    // copy carries the carried-over modes and cursor.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused service playing this list starts the time blinking at once, instead
                    // of waiting for the next state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    { startBlinking(); }
                }
                return;
            }

            if ("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used (missing or too old), so the list is rebuilt
                // with an expand.
                expandPlaylist();
                return;
            }

            if ("com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as LOADED, but without savePlaylist, because the expand request
                // already asked the manager to save its result.
                boolean updateService =
                        (audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                        ? true : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio111261_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager gave no playlist.
                stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts reach this block; PLAYLIST_SAVED needs no action.
            if (!"com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String data = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                if (data != null)
                {
                    // As with playback states, valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expand stops the spinner; load and save errors leave the
                        // screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        { }
    }

    /**
     * Background reconciliation of the cache records of this playlist with the files on disk and
     * the service's playback state. radio must be set before execute, since doInBackground reads
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio111261 radio;

        @Override
        protected final Object doInBackground(Object[] data)
        {
            // Brings the cache records in line with the files on disk and
            // the current playback state.
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Storage and download conditions are read once, before the loop, and apply to
                // every item.
                boolean cacheAllowed = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.canDownload();

                if (radio.audioService != null)
                {
                    // audioItem is the current item, if any
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no song is
                    // treated as current.
                    AudioItem audioItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int songCount = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop stops
                    // it between items.
                    for (int i = 0; i < songCount && !isCancelled(); ++i)
                    {
                        AudioItem song = radio.playlist.getItem(i);
                        if (song == null)
                        { continue; }

                        String uri = song.uri;
                        boolean isCurrentItem = song.isSameAs(audioItem);

                        // clear invalid state first
                        if (radio.audioCacheService.contains(uri))
                        {
                            CacheItem item = radio.audioCacheService.getItem(uri);
                            if (item.cached)
                            {
                                // A record marked cached loses that flag when storage is
                                // unavailable or its file is gone.
                                if (!(cacheAllowed && radio.hasCachedFile(item.fileName)))
                                {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && radio.hasCachedFile(item.fileName))
                                { radio.audioCacheService.setDownloaded(uri, true); }
                                else
                                { radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE); }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;

                            // Queued downloads restart only when downloading is allowed, and only
                            // for downloadable items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (song.isDownloadable() && !song.type.isLiveStream())
                                { radio.audioCacheService.download(song.uri); }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // set playing+paused
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                CacheItem.CacheState newState = radio.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                radio.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int songCount = radio.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); ++i)
                    {
                        AudioItem song = radio.playlist.getItem(i);
                        if (song == null)
                        { continue; }

                        String uri = song.uri;

                        // clear invalid state
                        if (radio.audioCacheService.contains(uri))
                        {
                            CacheItem item = radio.audioCacheService.getItem(uri);
                            if (item.cached)
                            {
                                if (!(cacheAllowed && radio.hasCachedFile(item.fileName)))
                                {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && radio.hasCachedFile(item.fileName))
                                { radio.audioCacheService.setDownloaded(uri, true); }
                                else
                                { radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE); }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (radio.playlist != null)
                { AudioCacheService acs = radio.audioCacheService; }
            }

            // The changed flag is returned boxed, and onPostExecute unboxes it on the main thread.
            Boolean result = changed;
            return(result);
        }

        @Override
        protected final void onCancelled()
        { }

        @Override
        protected final void onPostExecute(Object data)
        {
            boolean changed = (Boolean) data;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null or empty name is never cached. Otherwise the name is resolved to a full path by the
     * cache service and checked on disk.
     */
    private boolean hasCachedFile(String filePath)
    {
        return audioCacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(audioCacheService.getPath(filePath)).exists();
    }

    /**
     * Builds a share line from a track's tags. Examples: "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)"; album "B" alone gives "Song (B)"; no tags gives "Song".
     */
    private String describeItem(AudioItem track)
    {
        String trackName = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }

                    title = details + ")";
                }

                // A shareable URI is appended after a single space.
                if (track.hasShareableUri())
                { trackName = (title.length() > 0 ? title + " " : title) + track.uri; }
                else
                { trackName = title; }
            }
            else
            { // no title, use the URL instead
                // An item without a title falls back to its URI; with no URI either, the result
                // stays empty.
                if (track.uri != null && track.uri.length() > 0)
                { trackName = track.uri; }
            }
        }
        // A non-empty name is wrapped in listening_to; an empty one is returned as it is.
        return(trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "");
    }

    private void saveRingtoneOrPermission(int action, int itemIndex)
    {
        // The action and index are stored before any dialog, because the permission result arrives
        // later in a separate callback.
        pendingPermissionAction = action;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { // show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio111261.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, cancel and any other button forget the pending
                                        // request.
                                        pendingPermissionAction = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else // No explanation needed, we can request the permission.
            {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, action);
                // The action doubles as the request code for the result callback.
            }
            return;
        }

        // With the storage permission already granted, the action maps straight to a
        // RingtoneManager type and the pending state is cleared.
        switch (action)
        {
            case PERMISSIONS_CODE_READ_RINGTONES:
                saveRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_CODE_READ_NOTIFICATION_SOUNDS:
                saveRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_CODE_READ_ALARM_SOUNDS:
                saveRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionAction = -1;
        pendingPermissionType = -1;
    }

    /**
     * One click handler serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel handler.
     */
    private void showConfirmDialog(
            String question,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service's list is
     * this playlist. Example: a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // only show the pause button if we're playing this playlist
        boolean matches = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up again when missing, so this also works before the first lookup or
        // if the first one failed.
        if (playButton == null)
        { playButton = (ImageButton) findViewById(R.id.play); }

        if (playButton != null)
        {
            if (matches)
            { playButton.setVisibility(View.GONE); }
            else
            { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        { pauseButton = (ImageButton) findViewById(R.id.pause); }

        if (pauseButton != null)
        {
            if (matches)
            { pauseButton.setVisibility(View.VISIBLE); }
            else
            { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time view visible, so blinking cannot leave it hidden. Nothing
        // happens while the view has not been looked up yet.
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkRunnable != null)
        { blinkRunnable.start(); }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily; without one only the time text is reset to 0:00.
        if (seekBar == null)
        { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null)
        { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /**
     * The mode is applied to the local playlist and to the service's playlist, then stored under
     * PLAYLIST_MODE, where getPlaylistMode and later playlist builds read it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        { playlist.shuffleMode = mode; }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        { currentPlaylist.shuffleMode = mode; }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        { showToast(msg); }
    }

    /**
     * The service gets the repeat mode before the local playlist does; both are set, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        { audioService.setRepeatMode(mode); }

        if (playlist != null)
        { playlist.repeatMode = mode; }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        { showToast(msg); }
    }

    private void showToast(String msg)
    {
        // Empty messages are dropped, so callers can pass null to update silently.
        if (msg == null || msg.length() <= 0)
        { return; }

        if (toast == null)
        { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    private void requestWriteSettingsPermission(int action, int itemIndex)
    {
        // The action and index are stored before the dialog, so onActivityResult can resume after
        // the settings screen closes.
        pendingPermissionAction = action;
        pendingPermissionType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                                // Request code 50 is checked in onActivityResult.
                                startActivityForResult(intent, PERMISSIONS_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionAction = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings grant, so the answer is always true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return(true);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * and the file name says where it is written.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.action.SAVE", null,
                this, Radio111261_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111261_playlist.json");
        Radio111261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time view is looked up lazily and stays cached after the first successful lookup.
     */
    private void setTimeText(String data)
    {
        if (currentTimeView == null)
        { currentTimeView = (TextView) findViewById(R.id.time_current); }

        if (currentTimeView != null)
        { currentTimeView.setText(data); }
    }

    private void applyToolbarColors(int textColor)
    {
        // look up the colors from the toolbar theme if none given
        if (textColor == -1)
        {
            int ancestorId = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (ancestorId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, ancestorId));
                toolbarTextColor = textColor;
            }
        }
        else
        { toolbarTextColor = textColor; }

        // The tint defaults to the text color, and uses the theme's accent when the toolbar theme
        // resolves.
        toolbarTintColor = toolbarTextColor;
        int ancestorId2 = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (ancestorId2 != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, ancestorId2), toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the text
        // color.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        { playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN); }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        { pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN); }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        { titleView.setTextColor(toolbarTextColor); }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        { timeView.setTextColor(toolbarTextColor); }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        { stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN); }
    }

    private void saveRingtone(int itemIndex, int type)
    {
        // Checks run in order and each failure shows its own toast: external storage mounted,
        // playlist present, valid index, not a live stream, and a phone radio for the ringtone
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work and answers through the ringtone broadcasts registered
        // in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(id);
        return name;
    }

    /**
     * Expands the refresh item's action view to show the spinner. Without the item, only
     * refreshSpinning is set, and onCreateOptionsMenu starts the spinner when it builds the menu.
     */
    private void startRefreshSpinner()
    {
        // If the menu item isn't there yet, start spinning once it is.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        { refreshSpinning = true; }
    }

    /**
     * Safe to call with no menu; it still clears the pending request so a later menu build does
     * not spin.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        { MenuItemCompat.collapseActionView(refreshMenuItem); }

        refreshSpinning = false;
    }

    @Override
    protected void onToolbarSwatchReady(int key, int value)
    {
        // A key of -1 means no background color, so only the text colors are updated.
        if (key != -1)
        {
            toolbarColor = key;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            { layout.setBackgroundColor(toolbarColor); }
        }

        // The value is used as the text color; -1 makes applyToolbarColors fall back to the theme.
        applyToolbarColors(value);
    }

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    private void syncPlaybackUi()
    {
        // Does nothing until the service is bound and playing this activity's playlist.
        if (audioService == null || !isPlayingThisPlaylist())
        { return; }

        if (audioService.hasCurrentTrack())
        {
            // The title is taken from the service only when the cached view was dropped (by onStop
            // or playTrack), so a fresh title is not fetched on every sync.
            if (trackTitleView == null)
            {
                String statusText = audioService.getNowPlayingText();
                setTrackTitle(statusText);
            }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has none yet, shown as 0:00.
            if (seekPosition != -1)
            { setTimeText(TimeFormatter.format(seekPosition)); }
            else
            { setTimeText("0:00"); }

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying)
            {
                // Starts the one-second update loop, which keeps rescheduling itself while the
                // service reports playing.
                if (currentTimeView != null)
                { currentTimeView.postDelayed(progressRunnable, 1000L); }
            }
        }
        else
        { setTimeText("0:00"); }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void playTrack(int itemIndex)
    {
        // The local cursor moves even when no service is bound yet, so the list highlights the
        // chosen row.
        if (playlist != null)
        { playlist.setCurrentIndex(itemIndex); }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        // Playing needs both an adapter item at that index and a bound service; otherwise only the
        // cursor moved.
        if (audioItem == null || audioService == null)
        { return; }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemIndex);
        // The service receives the playlist object directly and the index through the intent;
        // autoplay is turned off first.
        startService(intent);

        trackTitleView = null;
        if (!serviceBound)
        {
            serviceBinding = true;
            // When unbound, the same play intent is used to bind; onServiceConnected syncs the UI
            // once the connection arrives.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
        { syncPlaybackUi(); }
    }

    private void setTrackTitle(String line)
    {
        // The status is recorded even without a view, so it can be saved and shown again after
        // recreation.
        statusText = line;

        if (trackTitleView == null)
        { trackTitleView = (TextView) findViewById(R.id.track_title); }

        if (trackTitleView != null)
        { trackTitleView.setText(line); }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A fixed preferences file, separate from the per-activity file used for the list
        // position, holds the shuffle and repeat choices.
        return(getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE));
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of sources: the stored PLAYLIST_MODE, then the local playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
        { result = Playlist.ShuffleMode.valueOf(saved); }
        if (result == null)
        {
            if (playlist != null)
            { return playlist.shuffleMode; }
            if (audioService != null)
            { return audioService.getShuffleMode(); }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(result);
    }

    private void transferPlaybackState(Playlist incoming)
    {
        // With no service or no incoming list, nothing is carried over and the service is not
        // updated.
        if (audioService == null || incoming == null)
        { return; }

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            Playlist.ensureInitialized();
            if (!current.equals((Object) playlist))
            {
                // A service list that is unrelated to the incoming one keeps playing untouched,
                // and the service is not given the new list.
                if (!current.matches(incoming))
                { return; }

                // The playlist changed but is materially the same:
                // find the playing item in the incoming playlist.
                int newIndex = current.getCurrentIndex();
                // The service's own index is kept when its item is still the service's current
                // item. Otherwise the item is searched for in the new list, first as an item, then
                // by URI. Example: a track at index 3 that moved to 5 sets index 5.
                if (newIndex == -1 || !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        // Match the item first, then the URL.
                        newIndex = incoming.indexOf(item);
                        if (newIndex == -1)
                        { newIndex = incoming.indexOfUri(item.uri); }
                    }
                    else
                    { newIndex = -1; }
                }

                // An index that is not found (-1) leaves the incoming list's cursor where it was.
                if (incoming.isValidIndex(newIndex))
                { incoming.setCurrentIndex(newIndex); }
            }
            // The incoming list takes the service's playback state, so the row indicators show
            // what is actually playing.
            incoming.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(incoming);
        audioService.playerType = 3;
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxAge milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.action.LOAD", null,
                this, Radio111261_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111261_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only with a bound service whose current playlist matches this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) ? true : false;
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
        { return; }

        if (recyclerView.getAdapter() == null)
        {
            // On first use the adapter is built with this activity as context, item-click listener
            // and context-menu listener; after that only the playlist is swapped.
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio111261));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // Reads the per-activity preferences file from getPreferences, not the shared file
                // from getAudioPreferences; savePlaylistState writes the same "listIndex" key.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                { layoutManager.scrollToPosition(listIndex); }
            }
        }

        // Loading the list is asynchronous, so a pending play request is handled here.
        if (playlist != null && audioService != null)
        {
            // if a request came in to play a track, play it now
            if (autoPlayTrack >= 0)
            {
                // A requested track plays when the service is stopped, or paused on another list;
                // a paused or playing service on this list is left alone. The request is consumed
                // either way.
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                { playTrack(autoPlayTrack); }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a launch autoplay, the flag is kept unchanged and the method returns
                // here.
                if (!autoPlayOnStart)
                { return; }
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                { playTrack(0); }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Rebuilds the playlist through the manager: an empty expander result is published through the
     * static setter, and the resource-array ids tell the manager where the entries are.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111261/radio_playlist_482859_504518_111261";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio111261_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111261_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111261_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111261_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111261_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111261_playlist.json");
        // Asks the manager to save after expanding, which is why onStop skips its own save while
        // the expand is running.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example with an empty list; that is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            { firstVisible = 0; }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Written to the per-activity preferences; refreshAdapter reads listIndex back
                    // to restore the scroll.
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the seek bar and the time once per second. It reposts itself on the view it used
     * while the service reports playing, and stops by not reposting.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as it is, but is shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    { seekBar.postDelayed(progressRunnable, 1000L); }
                }
                else
                {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    { currentTimeView.postDelayed(progressRunnable, 1000L); }
                }
            }
        }
    };

    /**
     * True when no TelephonyManager is returned or the phone type is anything but NONE. A device
     * whose phone type is NONE gives false, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return(telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands back the service through its serviceRef, and get() supplies the
            // instance.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            // A service that is already paused on this playlist starts the time blinking right
            // after binding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            { startBlinking(); }

            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();
                if (list != null && list.size() != 0)
                {
                    // A non-empty service list that matches this one replaces the local object, so
                    // the activity, adapter and service share the service's cursor and state. An
                    // unrelated non-empty list keeps playing untouched.
                    if (playlist.matches(list))
                    {
                        playlist = list;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        { adapter.setPlaylist(list); }
                    }
                }
                else
                {
                    // An empty or absent service list is replaced with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same rule as refreshAdapter: autoplay only when the service is stopped, or
                // paused on a different list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A requested track takes priority and also cancels the launch autoplay.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    { playTrack(0); }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is merged in before this playlist's own cache file is
            // selected.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111261_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking makes it visible
     * again when the pause ends.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the elapsed time display on each tick.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Context-menu group ids. They must not clash with the numeric groups 11 to 19, which
     * onContextItemSelected handles by value.
     */
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three values are both the ringtone action codes and the request codes for the storage
     * permission; 50 is the request code for the write-settings screen and lies outside that
     * range.
     */
    private final static int PERMISSIONS_CODE_READ_RINGTONES = 1;
    private final static int PERMISSIONS_CODE_READ_NOTIFICATION_SOUNDS = 2;
    private final static int PERMISSIONS_CODE_READ_ALARM_SOUNDS = 3;
    private final static int PERMISSIONS_CODE_WRITE_SETTINGS_PERMISSION = 50;
}
