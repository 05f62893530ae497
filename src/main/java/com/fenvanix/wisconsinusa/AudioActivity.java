/*
 * A station screen that lists a playlist in a RecyclerView, plays it through the bound
 * AudioService and shows per-track info in managed dialogs. onCreate either builds a fixed
 * playlist from resource arrays or, for expandable playlists, asks the station's PlaylistManager
 * service to load, expand or save it; the answers arrive as station-specific local broadcasts in
 * PlaylistManagerReceiver. onStart binds the service and registers both receivers, and onStop
 * undoes all of it and saves the list. The playlist and audioService fields are shared by every
 * path, and most UI updates first check isPlayingThisPlaylist, because the service may be playing
 * another screen's list. Track info runs from the context menu to the progress dialog, whose
 * onPrepareDialog starts a task, then to a station helper, showTrackInfo and the info dialog.
 */
package com.fenvanix.wisconsinusa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A station screen written after the first commit's Radio1112NN screens, for the stations whose
 * screen class was missing: it lists, plays and describes the station's playlist through the
 * station's PlaylistManager (whose static API differs from station to station, hence the abstract
 * manager methods) and the station's track-info helper files (the four factory methods).
 */
abstract class AudioActivity
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; in the code shown isReachable returns true, so Up depends only on
     * whether the parent array is non-empty.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    /**
     * The last text passed to setTrackTitle. Comparing it with the no_track string decides whether
     * a stop or a new now-playing line blanks the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both receivers are non-null only between onStart and onStop; null means not registered,
     * which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Inflated when DIALOG_TRACK_INFO is created and null before then. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the contents of the info dialog. They are saved and restored with
     * the instance state so a recreated dialog can be refilled; a null or empty value hides its
     * field.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it, onPrepareDialog reads
     * it, and it is cleared when the fetch ends, is cancelled or fails to start. It is also saved
     * as a Parcelable.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, if any, cancelled from onDestroy or from the progress dialog's cancel
     * listener.
     */
    TrackInfoTask pendingTask;
    /**
     * When a live stream's uri equals this value, the stats fetch is skipped. Being volatile, a
     * write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be shown; OK or cancel clears it. When it is false,
     * onPrepareDialog leaves the dialog unfilled and the scroll position is not saved.
     */
    boolean showingTrackInfo;

    /**
     * serviceBinding is set when bindService is called and stays true until onStop, even after the
     * connection arrives. serviceBound is set on connect and cleared on disconnect. onStart binds
     * only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The state of the blink toggle: whether the next tick shows or hides the elapsed time.
     */
    private boolean timeVisible = false;
    /**
     * Fixed in onCreate from the resource arrays. It selects the load, expand and save paths in
     * onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. refreshAdapter or
     * onServiceConnected, whichever first has both a playlist and a service, uses it once and
     * clears it.
     */
    private boolean autoPlayOnStart;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh menu item exists; onCreateOptionsMenu starts the
     * spinner if this is set.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * This screen's playlist. It can be null until the manager replies, and can be replaced by the
     * service's matching instance so both share one index.
     */
    private Playlist playlist;
    /**
     * Looked up lazily in resetProgress and stays null if the layout has no seekbar, so every use
     * checks for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily. Setting it to null tells syncPlaybackUi to read the now-playing text
     * again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder on connect. It is null before then and after onDestroy, and the
     * runnables and click handler check for that.
     */
    private AudioService audioService;

    /**
     * The screen's class name, which its manager's actions, playlist file and playlist path carry.
     */
    private final String station = getClass().getSimpleName();
    /**
     * The service class that receives this station's LOAD, SAVE and EXPAND intents.
     */
    private final Class<?> manager;
    private final int titleRes;
    /**
     * filesRes, titlesRes, descriptionsRes and typesRes are parallel arrays. They build the fixed
     * playlist and are passed to the manager for expansion.
     */
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayout;

    /**
     * The ids are the station's title, its four track arrays and its row layout.
     */
    AudioActivity(Class<?> manager, int titleRes, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes, int rowLayout)
    {
        this.manager = manager;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayout = rowLayout;
    }

    /**
     * Reads the playlist the manager holds statically, after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast; it may return null.
     */
    abstract Playlist managerPlaylist();

    /**
     * Hands a playlist to the manager before a SAVE or EXPAND intent is started, so the service
     * finds it when the intent arrives.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Checked in onCreate so a recreated screen does not start a second load while one is running.
     */
    abstract boolean isManagerLoading();

    abstract boolean isManagerExpanding();

    /**
     * Checked in onStop so no save request is sent while the manager is already saving or
     * expanding.
     */
    abstract boolean isManagerSavingOrExpanding();

    /**
     * The manager's last status, which onRestart uses to choose between expanding again and
     * reloading.
     */
    abstract PlaylistStatus managerStatus();

    /** The station's helper that receives a live stream's listener stats. */
    abstract MetadataFetchTask.DownloadListener statsListener(AudioItem item);

    /** The station's helper that shows a track's tags. */
    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** The station's helper that shows only the item's own title and description. */
    abstract Runnable itemTrackInfo(AudioItem item);

    /** The station's helper that reports that there is no track info. */
    abstract Runnable noTrackInfo();

    /**
     * For example, for a class named RadioX and the name "action.LOAD" this returns
     * "com.fenvanix.wisconsinusa.RadioX.PlaylistManager.action.LOAD", so each station's intents
     * and broadcasts are kept apart.
     */
    private String managerAction(String name)
    { return "com.fenvanix.wisconsinusa." + station + ".PlaylistManager." + name; }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(titleRes); }

    /**
     * Up navigation in the base class starts the first entry of this array.
     */
    @Override
    public String[] getParentClassNamesArray()
    { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable()
    { return activityHelper.isReachable(this, "material"); }

    /**
     * The base onCreate calls this before it sets up the toolbar, so the audio_main views exist by
     * the time onCreate here calls findViewById.
     */
    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    /**
     * The player controls take the toolbar's text colour; -1 means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int key, int value)
    {
        // The base always passes -1, so in practice the colour comes from the toolbar theme.
        int textColor = value;
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; the controls then keep their
            // layout colours.
            if (themeId == 0)
            { return; }
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
        }
        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // colour.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop})
        { ((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN); }
        ((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
        ((TextView) findViewById(R.id.time_current)).setTextColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This runs setContentView() and sets up the toolbar, so every findViewById below depends
        // on it coming first.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleRes);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(NO_ID) keeps the id of the radio_controls root instead of replacing
            // it. The stub is inflated only when it is still in the layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's own size, so it can skip relayout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            // The track info, or the fetch of it, carries on after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        autoPlayOnStart = (savedInstanceState == null)
                && !getIntent().getBooleanExtra("fromNotification", false);

        // This decides whether the list comes from the manager (expandable) or straight from the
        // resource arrays.
        playlistExpandable = Playlist.isExpandable(
                this,
                typesRes,
                filesRes);
        // Fixed for the life of this instance; onCreateOptionsMenu reads it to keep or remove the
        // refresh item.
        needRefreshAction = playlistExpandable;

        if (isManagerLoading())
        {
            // While the playlist manager is busy, no new load is started.
            if (isManagerExpanding())
            { startRefreshSpinner(); }
        }
        else if (playlistExpandable)
        {
            // First load from storage, expand only if missing or older than a day.
            loadPlaylist(86400000L);
        }
        else
        {
            // A fixed list is built synchronously on the UI thread, so the adapter can be filled
            // right away without a broadcast.
            playlist = newExpander().withResources(this,
                    filesRes,
                    titlesRes,
                    descriptionsRes,
                    typesRes).build();
            refreshAdapter();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.fenvanix.wisconsinusa.audio.action.START", null,
                    this, AudioService.class);
            // The same player type that is set on the service's playerType field everywhere else
            // in this class.
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // later fills audioService.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The four actions are those that AudioServiceReceiver tells apart in onReceive.
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (playlistReceiver == null)
        {
            // The actions are built from the station name, so only this station's manager
            // broadcasts reach the receiver.
            IntentFilter playlistFilter =
                    new IntentFilter(managerAction("broadcast.PLAYLIST_LOADED"));
            playlistFilter.addAction(managerAction("broadcast.PLAYLIST_NOT_LOADED"));
            playlistFilter.addAction(managerAction("broadcast.PLAYLIST_EXPANDED"));
            playlistFilter.addAction(managerAction("broadcast.ERROR"));
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // This returns early until the service is bound; onServiceConnected calls it again once
        // audioService is set.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The last manager status decides: EXPANDED expands again, SAVED reloads if a day old.
        if (playlistExpandable)
        {
            // Any status other than EXPANDED or SAVED leaves the playlist as it is.
            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED)
            { expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED)
            { loadPlaylist(86400000L); }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expansion saves on its own (SAVE_AFTER_EXPANDING), and a running save needs no second
        // request.
        if (playlistExpandable && !isManagerSavingOrExpanding())
        { savePlaylist(); }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also clears both flags, which lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so syncPlaybackUi re-reads the title after a restart.
        trackTitleView = null;
        // The menu's spinner is collapsed; after restart a new load or expansion starts it again.
        stopRefreshSpinner();
        // Paused blinking stops and the time is left visible, since a tick may have hidden it.
        stopBlinking();
    }

    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            // Cancelling stops the task from delivering its callback to this destroyed screen.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        // With the service dropped, a pending progressRunnable returns at its null check and stops
        // reposting.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // These keys must match the ones onCreate reads, including the "LastBad7Html" spelling.
        savedState.putParcelable("GettingTrackInfo", pendingTrack);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only saved while the dialog shows; otherwise onCreate restores the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        { savedState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY()); }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem share = menu.findItem(R.id.share);
        // Share is forced into the toolbar with its own icon, whatever the menu resource sets.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);

        // The refresh action exists only for expandable playlists.
        if (needRefreshAction)
        {
            // Kept so the spinner can be started or stopped later; a spinner requested earlier
            // starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            { startRefreshSpinner(); }
        }
        else
        {
            refreshMenuItem = null;
            // Non-expandable playlists come from resources, so there is nothing to refresh.
            menu.removeItem(R.id.refresh);
        }

        // inflateDefault is false because the menu was already inflated above.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                // SEQUENTIAL and SHUFFLE are applied to both the screen's playlist and the
                // service's.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL);
                return true;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE);
                return true;

            case R.id.repeat_mode_off:
                // The repeat modes go to the service and to this screen's playlist.
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;

            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;

            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;

            case R.id.stop:
                // This goes through onClick, which does nothing when the service is not bound.
                onClick(findViewById(R.id.stop));
                return true;

            // The service's title, unless it is the no_track placeholder, plus the URL for remote
            // items; else this playlist's current item; else the station name.
            case R.id.share:
            {
                // For example, with now-playing text "Song A" and a shareable remote item, msg is
                // the listening_to text plus a space and the uri. If the text is the no_track
                // placeholder, msg is the uri alone, with no leading space.
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track)))
                    { msg = getString(R.string.listening_to, trackName); }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    { msg += (msg.length() > 0 ? " " : "") + currentItem.uri; }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem.title != null && currentItem.title.length() > 0)
                    { msg = getString(R.string.listening_to, currentItem.title); }
                }

                // With no usable title anywhere, the station's name is shared instead.
                if (msg.length() == 0)
                { msg = getString(R.string.listening_to, StationUtils.getStationName(this, StationUtils.getStationId(this))); }

                // The intent is started directly, with no chooser, so the system's default choice
                // for ACTION_SEND applies.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                return true;
            }

            case R.id.refresh:
                // A manual refresh always expands, whatever the age of the stored list.
                expandPlaylist();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Items outside the playlist's range get no context menu.
        if (playlist == null || !playlist.isValidIndex(position))
        { return; } // out of range

        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);
        // The position is used as the menu item id, so onContextItemSelected can map the choice
        // back to the playlist item.
        menu.add(GROUP_TRACK_INFO, position, Menu.NONE,
                R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items from any other group are left to the default handling.
        if (item.getGroupId() != GROUP_TRACK_INFO || playlist == null)
        { return super.onContextItemSelected(item); }

        // The item id is the row position stored when the menu was built.
        pendingTrack = playlist.getItem(item.getItemId());
        // The fetch starts in onPrepareDialog, which runs every time this dialog is shown.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Managed dialogs are cached, so this view is inflated once until the dialog is
                // removed, and onPrepareDialog refills it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not refilled and its
                // scroll position is no longer saved.
                DialogInterface.OnCancelListener hide = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    { showingTrackInfo = false; }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(hide)
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner, because the fetch time is not known.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled here. Removing the dialog makes the
                        // next request create a fresh one, which starts a fresh fetch.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled in unless the dialog is meant to be showing.
                if (!showingTrackInfo || trackInfoView == null)
                { break; }

                // An empty or missing title shows the track_has_no_title text instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                // Each optional field shows its heading, line and text together, or hides all
                // three when the value is null or empty.
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                // The scroll is posted so it runs after the dialog has laid out its content; a
                // restored offset is applied then.
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    { scrollView.scrollTo(0, trackInfoScrollY); }
                });
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Because the fetch starts here, a progress dialog restored after recreation,
                // together with the restored pendingTrack, starts the fetch again.
                final AudioItem pendingItem = pendingTrack;
                if (pendingItem == null)
                {
                    // With nothing to fetch, the station's no-info helper runs on the UI thread.
                    handler.post(noTrackInfo());
                    break;
                }

                // Live streams fetch listener stats unless their uri matches lastBadHtml. Assets go
                // to AssetInfoTask through a file descriptor, and other tracks to StreamInfoTask.
                if (pendingItem.type.isLiveStream())
                {
                    // A null uri, or one equal to lastBadHtml, skips the network fetch.
                    if (isNewBadHtml(pendingItem.uri))
                    {
                        MetadataFetchTask task = new MetadataFetchTask(
                                statsListener(pendingItem));
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else
                    { showTrackInfo(pendingItem, ListenerStats.empty()); }
                    break;
                }

                // One callback serves both the asset and the stream task; the station helper turns
                // the tags into dialog content.
                TrackInfoCallback callback = trackInfoCallback(pendingItem);
                if (pendingItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        // An asset in a playlist folder is opened by its relative path.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetName = (folder != null && !"".equals(folder))
                                ? folder + "/" + pendingItem.uri : pendingItem.uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor; AssetInfoTask closes the descriptor it is given.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
                    }
                    catch (IOException e)
                    {
                        // On failure the fetch state is cleared, and the helper shows the item's
                        // own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        handler.post(itemTrackInfo(pendingItem));
                    }
                }
                else
                {
                    // Any other non-live item is read from its uri by StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{pendingItem.uri});
                }
                break;

            default:
                break;
        }
    }

    private void showTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        // For example, a value of "" or null hides the heading, the line and the text; any other
        // value shows all three.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Clears the pending fetch right away, then shows the info dialog on the UI thread. A stream
     * title goes below the item's title after a blank line; the stats become five lines: online
     * status, current/unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // This is cleared on the calling thread, before the post, so a new request can start at
        // once.
        pendingTask = null;
        pendingTrack = null;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removing the progress dialog, not just dismissing it, makes the next fetch
                // create and prepare a new one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The stats are compared with ListenerStats.empty() by reference. For example,
                // item title "Station" and song title "Song" give "Station", a blank line, then
                // "Song".
                if (stats != null && stats != ListenerStats.empty())
                {
                    String newline = System.getProperty("line.separator");
                    if (stats.getSongTitle().length() > 0)
                    { trackInfoTitle = item.title + newline + newline + stats.getSongTitle(); }
                    // Any non-zero streamStatus is shown as online.
                    trackInfoShoutcast =
                            getString(stats.streamStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                }
                // Streams carry no tags, so earlier artist, album and year values are cleared to
                // keep them from showing.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info always opens at the top of the dialog.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private boolean isNewBadHtml(String infoUrl)
    { return (infoUrl != null && !infoUrl.equals(lastBadHtml)); }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Play, pause and stop need the service; prev and next can still move the local index
        // without it.
        if (audioService == null && (id == R.id.play || id == R.id.pause || id == R.id.stop))
        { return; }

        if (id == R.id.play)
        {
            // The service is given this playlist before the play request, so it plays from it.
            audioService.setPlaylist(playlist);
            // The player type is set on the service and in the intent, matching the bind intent.
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            // The playlist's current index is sent as it is; 0 is used only when there is no
            // playlist.
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            startService(intent);
        }
        else if (id == R.id.pause)
        { startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class)); }
        else if (id == R.id.stop)
        { startService(new Intent(audioService.getStopAction(), null, this, AudioService.class)); }
        else if (id == R.id.prev || id == R.id.next)
        {
            // While the service plays this list, it moves the track. Otherwise only the local
            // index moves and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction()
                        : audioService.getNextAction(), null, this, AudioService.class));
            }
            else if (playlist != null)
            {
                if (id == R.id.prev)
                { playlist.previous(); }
                else
                { playlist.advance(Playlist.AdvanceReason.MANUAL); }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
            { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
        { playTrack(position); }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service is shared between screens, so its broadcasts only matter here while it
            // plays a list that matches this one. This also guarantees that audioService is
            // non-null below.
            if (!isPlayingThisPlaylist())
            { return; }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE"));
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the service's now-playing text, the pause button and a
                        // zeroed progress bar.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        resetProgress();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        { setTrackTitle(""); }
                        break;

                    case Playing:
                        // Playing resynchronises the title, the time and the buttons from the
                        // service.
                        syncPlaybackUi();
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed time blinks.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn on every state change so their look follows playback.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing extra counts as position 0.
                int pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                { seekBar.setProgress(pos); }
                setTimeText(TimeFormatter.format(pos));
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String line = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. New text while stopped blanks the
                // title unless the title already shows the placeholder.
                if (line == null || line.length() == 0)
                { line = getString(R.string.no_track); }
                else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                { line = ""; }
                setTrackTitle(line);
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null)
                { setTrackTitle(errorMessage); }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (managerAction("broadcast.PLAYLIST_LOADED").equals(action)
                    || managerAction("broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // Decided before the playlist field is replaced: the service is only redirected if
                // it was idle or on this screen's list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // A null result keeps the current playlist but still finishes the broadcast's
                // handling below.
                Playlist list = managerPlaylist();
                if (list != null)
                {
                    playlist = list;
                    // Repeat is reset after a load; the shuffle mode starts sequential.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    // The playlist field already holds the new list here, so incoming and playlist
                    // are the same object inside transferPlaybackState.
                    transferPlaybackState(playlist);
                    refreshAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The suffix decides which of the two handled broadcasts this is.
                if (action.endsWith("PLAYLIST_LOADED"))
                {
                    // A loaded list is written straight back to storage; an expansion saves on
                    // its own.
                    if (list != null)
                    { savePlaylist(); }
                    syncPlaybackUi();
                }
                else
                { stopRefreshSpinner(); }
                return;
            }

            // No usable stored list, either missing or too old, so a fresh expansion is started.
            if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // This runs for a missing list and for one older than the max age sent with the
                // load.
                expandPlaylist();
                return;
            }

            if (managerAction("broadcast.ERROR").equals(action))
            {
                String data = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the spinner; other manager errors are ignored
                // here.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(data))
                { stopRefreshSpinner(); }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service that plays another list always shows the play button here.
        boolean matches = isPlaying && isPlayingThisPlaylist();
        playButton.setVisibility(matches ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(matches ? View.VISIBLE : View.GONE);
    }

    private void stopBlinking()
    {
        // The timer stops and the time is left visible, since the last tick may have hidden it.
        blinkRunnable.stop();
        if (currentTimeView != null)
        { currentTimeView.setVisibility(View.VISIBLE); }
    }

    private void startBlinking()
    { blinkRunnable.start(); }

    private void resetProgress()
    {
        // The seekbar is looked up lazily; the field stays null if the layout has none.
        if (seekBar == null)
        { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null)
        { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /**
     * Applies the mode to both this screen's and the service's playlist, which may be different
     * objects.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode)
    {
        if (playlist != null)
        { playlist.shuffleMode = mode; }
        // Mutating the service's list directly changes the order it plays next.
        if (audioService != null && audioService.getPlaylist() != null)
        { audioService.getPlaylist().shuffleMode = mode; }
    }

    private void setRepeatMode(Playlist.RepeatMode mode)
    {
        // The service takes the mode through its setter; the screen's playlist is mutated
        // directly.
        if (audioService != null)
        { audioService.setRepeatMode(mode); }
        if (playlist != null)
        { playlist.repeatMode = mode; }
    }

    /**
     * The playlist is handed to the manager before the service starts, so the save request finds
     * it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                managerAction("action.SAVE"), null,
                this, manager);
        // For example, a class named RadioX saves to "RadioX_playlist.json", the same file that
        // loadPlaylist and expandPlaylist name.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", station + "_playlist.json");
        setManagerPlaylist(playlist);
        startService(intent);
    }

    private void setTimeText(String data)
    {
        // Looked up on first use, and reused until the activity is recreated.
        if (currentTimeView == null)
        { currentTimeView = (TextView) findViewById(R.id.time_current); }
        currentTimeView.setText(data);
    }

    /**
     * If the menu item isn't there yet, spinning starts once it is.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the item's action view shows the spinner, and the pending request is
            // cleared.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        { refreshSpinning = true; }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        { MenuItemCompat.collapseActionView(refreshMenuItem); }
        // Cleared in both cases, so a pending request from before the menu existed is dropped too.
        refreshSpinning = false;
    }

    private void syncPlaybackUi()
    {
        if (!isPlayingThisPlaylist())
        { return; }

        // Without a current track, the time is reset to "0:00" and the title is left alone.
        if (audioService.hasCurrentTrack())
        {
            // The title is re-read only when the view reference was dropped.
            if (trackTitleView == null)
            { setTrackTitle(audioService.getNowPlayingText()); }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 from the service shows as "0:00".
            setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
            // The first progress tick is scheduled only while playing; progressRunnable keeps
            // itself going after that.
            if (audioService.isPlaying())
            { currentTimeView.postDelayed(progressRunnable, 1000L); }
        }
        else
        { setTimeText("0:00"); }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist index moves first, even when the service or item is missing.
     */
    private void playTrack(int itemIndex)
    {
        // The index moves first, so a play started later begins at this row even if the service is
        // missing now.
        if (playlist != null)
        { playlist.setCurrentIndex(itemIndex); }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (audioItem == null || audioService == null)
        { return; }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Auto-play is turned off because the screen is choosing the track itself.
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemIndex);
        startService(intent);

        // The reference is dropped so syncPlaybackUi reads the new track's now-playing text.
        trackTitleView = null;
        syncPlaybackUi();
    }

    private void setTrackTitle(String line)
    {
        // Recorded before display so the stop and now-playing handlers can compare against it.
        statusText = line;
        if (trackTitleView == null)
        { trackTitleView = (TextView) findViewById(R.id.track_title); }
        trackTitleView.setText(line);
    }

    /**
     * Hands the incoming playlist to the service, carrying over the service's current item and
     * playback state when the service's list is materially the same. A service on another list
     * keeps it.
     */
    private void transferPlaybackState(Playlist incoming)
    {
        // Without a service there is no state to carry over, and the screen's playlist is used as
        // it is.
        if (audioService == null)
        { return; }

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            // When the service already holds this same object, the index needs no mapping; only
            // the playback state below is copied.
            if (!current.equals((Object) playlist))
            {
                if (!current.matches(incoming))
                { return; }

                // The current item is found by object first, then by uri. For example, a reloaded
                // list whose items are new objects but have the same uris still finds the track;
                // if neither search finds it, the incoming index is left unchanged.
                AudioItem item = audioService.getCurrentItem();
                int newIndex = (item != null) ? incoming.indexOf(item) : -1;
                if (newIndex == -1 && item != null)
                { newIndex = incoming.indexOfUri(item.uri); }
                if (incoming.isValidIndex(newIndex))
                { incoming.setCurrentIndex(newIndex); }
            }
            // The playback state is copied whenever the service had a list, whether or not the
            // index was mapped.
            incoming.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service had no list, so the incoming playlist becomes the
        // service's.
        audioService.setPlaylist(incoming);
        audioService.playerType = 3;
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                managerAction("action.LOAD"), null,
                this, manager);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", station + "_playlist.json");
        // The manager answers PLAYLIST_NOT_LOADED when the stored file is older than this, which
        // leads to an expansion.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist()
    { return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then carries out an
     * auto-play request made before the list existed.
     */
    private void refreshAdapter()
    {
        // Created once; later calls only swap the playlist, so the adapter keeps its listeners and
        // row layout.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    rowLayout));
        }
        else
        { ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist); }

        if (playlist != null && audioService != null && autoPlayOnStart)
        {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Track 0 plays when the service is stopped, or paused on another list. A paused
            // matching list, or any playing list, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            { playTrack(0); }
            // The flag is consumed even when nothing was played, so auto-play happens at most
            // once.
            autoPlayOnStart = false;
        }
    }

    private Playlist.PlaylistExpander newExpander()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The first five characters of the class name are dropped. For example, a class named
        // RadioX gives a path starting "RadioX/" and ending in "_X".
        expander.path = station + "/radio_playlist_482859_504518_" + station.substring("Radio".length());
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The full class name records which screen owns lists built by this expander.
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * Seeds the manager with an empty playlist, asks it to save after expanding, and starts the
     * refresh spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                managerAction("action.EXPAND"), null,
                getApplicationContext(), manager);
        // The manager is seeded with an empty playlist with this screen's settings, which the
        // expansion then fills from the resource ids.
        setManagerPlaylist(newExpander().build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", filesRes);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", station + "_playlist.json");
        // The manager saves the expanded list itself, which is why onStop skips saving while it is
        // expanding.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING broadcast.
        startRefreshSpinner();
    }

    /**
     * Refreshes the time once a second; it reposts itself only while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A null service ends the chain without reposting.
            if (audioService == null)
            { return; }

            int pos = audioService.getCurrentPosition();
            if (seekBar != null)
            { seekBar.setProgress(pos); }
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // Each tick schedules the next one only while the service plays, so a pause or stop
            // ends the loop after at most one more tick.
            if (audioService.isPlaying())
            { currentTimeView.postDelayed(progressRunnable, 1000L); }
        }
    };

    /**
     * On connect, a non-empty matching playlist in the service is adopted as this screen's
     * instance, so both share one index and state; an empty service gets this screen's playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The bound service is read from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            // A list paused before the screen started blinks at once.
            if (isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            { startBlinking(); }

            if (playlist != null)
            {
                Playlist list = audioService.getPlaylist();
                // An empty or missing service list is replaced by this screen's playlist. A
                // non-empty list that does not match is left to keep playing, and the screen keeps
                // its own.
                if (list != null && list.size() != 0)
                {
                    if (playlist.matches(list))
                    {
                        // The service's instance is adopted so the index and playback state are
                        // shared with it.
                        playlist = list;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(list);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayOnStart)
                {
                    // list is the service's list before any replacement above, which may be null;
                    // playTrack then hands this screen's playlist to the service.
                    boolean samePlaylist = playlist.matches(list);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    { playTrack(0); }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        { serviceBound = false; }
    };

    /**
     * Each tick flips the elapsed time between visible and invisible while paused.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips visibility, so the elapsed time is hidden on every other tick
                // while paused.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The context-menu group of the track-info item, so onContextItemSelected can tell it from
     * other items.
     */
    private final static int GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs shown with showDialog; the helper files use them by number.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
}
