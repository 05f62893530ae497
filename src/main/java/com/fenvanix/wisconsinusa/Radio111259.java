/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and keeps playlist files up to date through Radio111259_PlaylistManager.
 * onCreate builds the playlist from resources or asks the manager to load or expand it, and
 * onStart binds the player service and registers three local broadcast receivers. When the service
 * connects, playerConnection reconciles the screen's playlist with the service's playlist and may
 * auto-play a track. PlaylistManagerReceiver swaps in playlists that arrive later, and onStop
 * saves the playlist, unbinds and unregisters everything. The fields playlist, audioService, the
 * pending permission pair and the trackInfo fields are shared state that several callbacks read
 * and write in turn.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for the AudioListAdapter built in updateAdapter.
 */
public class Radio111259 
	extends AndromoActivity
	implements 
		View.OnClickListener, 
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * The three READ_* codes do two jobs. They are the request codes passed to requestPermissions,
	 * and they are the selectors that onRequestPermissionsResult and requestRingtonePermission map
	 * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int	READ_RINGTONE_REQUEST		= 1;		// permission request for setting a ringtone
	private static final int	READ_NOTIFICATION_REQUEST	= 2;		// permission request for setting a notification sound
	private static final int	READ_ALARM_REQUEST			= 3;		// permission request for setting an alarm sound
	/**
	 * This code comes back in onActivityResult after the system write-settings screen closes, and
	 * there it resumes the ringtone flow that was left waiting in pendingRequestCode and
	 * pendingItemIndex.
	 */
	private static final int	SETTINGS_WRITE_REQUEST		= 50;		// request code for the write settings screen
	/**
	 * The dialog ids are used with showDialog, onCreateDialog and onPrepareDialog. They live in a
	 * separate id space from the permission request codes, so sharing the value 2 with
	 * READ_NOTIFICATION_REQUEST causes no conflict.
	 */
	private static final int	DIALOG_TRACK_INFO			= 2;		// track info dialog
	private static final int	GETTING_TRACK_INFO_DIALOG	= 3;		// progress dialog while getting track info
	/**
	 * 86,400,000 ms is 24 hours. onCreate and onRestart pass it as MAX_AGE_MILLISECS when asking
	 * the playlist manager to load the saved JSON playlist.
	 */
	private static final long	PLAYLIST_EXPIRE_MILLISECS	= 86400000L;	// maximum age of a saved playlist

	/**
	 * The field is static, so every instance of this activity shares one reachability helper.
	 * isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	private int 			toolbarColor;							// toolbar swatch color

	/**
	 * These start with a fixed placeholder. applyThemeColor replaces them once it resolves a theme
	 * attribute or receives a toolbar text color, and then tints the controls with them.
	 */
	private int				themeColor					= -536870913;	// color theme accent color
	private int				themeAltColor				= -536870913;	// alternate color theme accent color
	/**
	 * A value of -1 means not fetched yet. onCreate fills it from StationUtils.getStationId, and
	 * the share paths pass it to StationUtils.getStationName for fallback text.
	 */
	int						accentColor					= -1;		// activity color theme accent color

	/**
	 * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog, written to the
	 * bundle in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
	 * a configuration change.
	 */
	String					trackInfoDescription;					// item desc for current track info	
	String					trackInfoTitle;							// title for current track info
	String					trackInfoAlbum;							// album title for current track info
	String					trackInfoArtist;						// artist for current track info
	String					trackInfoYear;							// year for current track info
	String					trackInfoShoutcast;						// shoutcast stats
	int						trackInfoScrollY;						// current scroll pos of track info dialog
	AudioItem				trackInfoItem;							// item we are getting info for
	/**
	 * The field is volatile because it may be read off the main thread. isTrackChanged compares a
	 * stream URI against it, and it is carried through the saved instance state.
	 */
	volatile String         lastBadHtml;                            // last url whose metadata could not be read
	
	
	/**
	 * Both fields use -1 as "nothing pending". A ringtone request stores its code and row here
	 * while it waits for a permission dialog or the settings screen. The flows that finish or
	 * cancel reset both to -1.
	 */
	private int 				pendingRequestCode  		= -1;		// request code for ringtone being set, while waiting on permission
	private int 				pendingItemIndex    		= -1;		// item index for ringtone being set, while waiting on permission

	/**
	 * The flag becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean			retainingInstance;						// true if we're retaining our instance
	private AudioServiceReceiver receiver;							// receives notifications from the audio service
	private SetRingtoneReceiver setRingtoneReceiver;				// receives notifications from the ringtone setter service
	private PlaylistManagerReceiver playlistManagerReceiver;		// receives notifications from the playlist manager service
	private LocalBroadcastManager localBroadcastManager;				// delivers the service broadcasts
	boolean                 showingTrackInfo;                       // true if the track info dialog is showing
	/**
	 * The field holds whichever metadata task is running: a MetadataFetchTask, an AssetInfoTask or
	 * a StreamInfoTask. It is cancelled in onDestroy and when the progress dialog is cancelled,
	 * and showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask           pendingTask;                            // task to get track info
	private CacheServiceHandle cacheInfoDialog;                        // cache service info dialog
	/**
	 * The task is cancelled and dropped in onStop. The CacheSyncTask class below sets out the
	 * rules it applies.
	 */
	private CacheSyncTask   cacheSyncTask;                          // task that syncs the cache states with the list

	/**
	 * The view fields below are looked up lazily with findViewById and may stay null if the layout
	 * lacks the id, so every user checks for null. playTrack and onStop set trackTitleView and
	 * seekBar back to null to force a fresh lookup.
	 */
	protected RecyclerView recyclerView;							// recycler view for the main layout
	private SeekBar seekBar;										// seekbar, if one is embedded
	private TextView currentTimeView;								// the current playback time view
	protected LinearLayoutManager layoutManager;					// the recycler view layout manager
	private TextView trackTitleView;								// the title of the current track
	private ImageButton playButton;									// the play button
	private ImageButton pauseButton;								// the pause button
	private ImageButton stopButton;									// the stop button

	private View trackInfoView;										// the view for the track info dialog
	private String statusText;										// the current status text

	/**
	 * Set on a fresh create that did not come from a notification. The first code to see a bound
	 * service with a playlist clears it after at most one play attempt: either the service
	 * connection callback or updateAdapter.
	 */
	private boolean autoPlayOnStart;								// play the first track automatically when we come online?
	/**
	 * Track index taken from the AutoPlayTrack intent extra on a fresh create. It takes priority
	 * over autoPlayOnStart, and it is reset to -1 after the first attempt, whether or not playback
	 * started.
	 */
	private int autoPlayTrack = -1;									// play the specified track when we come online?
	private boolean playlistExpandable;								// true if the current playlist came from expanding playlist templates
	private Playlist playlist;										// album list
	/**
	 * If a refresh starts before the menu exists, this flag is set. onCreateOptionsMenu then
	 * starts the progress view, and the flag survives rotation through the bundle.
	 */
	private boolean refreshInProgress;								// true if the refresh action should be in progress
	private MenuItem refreshMenuItem;								// the refresh menu item
	private boolean needRefreshAction;								// true if the refresh menu should be shown at all
	/**
	 * playerBinding becomes true as soon as bindService is called, and playerBound becomes true
	 * when the connection arrives. onStop unbinds when either is set, because a pending bind must
	 * also be released.
	 */
	private boolean playerBound = false;							// true if we are bound to the player service
	private boolean playerBinding = false;							// true if we are binding to the player service
	private PlayerType playerType = PlayerType.STREAM;				// the preferred player type
	private Toast toast = null;										// general purpose toast

	/**
	 * These flags decide which rows onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;						// true if we're allowed to set ringtones
	private boolean notificationAllowed = false;					// true if we're allowed to set notification tones
	private boolean alarmAllowed = false;							// true if we're allowed to set alarm tones
	private boolean shareAllowed = true;							// true if we're allowed to share albums
	private boolean shareActionEnabled = true;						// true if the share item should be shown

	private boolean blinkOn = false;								// true when blinking the playback status
	/**
	 * This handler is created with the activity, so runnables posted to it run on that thread's
	 * looper. The track-info callbacks use it to touch dialogs there.
	 */
	private final Handler handler = new Handler();					// main handler
	/**
	 * Holds the display rotation read in onCreate. It stays -1 if no display is returned.
	 */
	private int rotation = -1;										// current screen rotation

	/**
	 * When the player service connects, this callback stores the service, refreshes the controls,
	 * restarts the pause blink, reconciles the playlists and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance is fetched through the binder's serviceRef. Every later use
			// checks audioService for null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			playerBound = true;
			
			// update our controls...
			updateControls();

			// if the service is paused and we are using the fake blinking visual feedback,
			// turn on the blink timer...
			if (
				audioService != null
				&&
				isPlayingThisPlaylist() 
				&&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused
			)
			{
				// When the service is paused on this playlist, the time display blinks to show the
				// pause. The Paused broadcast does the same thing when the state changes while the
				// screen is open.
				if (blinkRunner != null)
				{
					blinkRunner.start();
				}
			}

			// Playlist reconciliation has three cases. If the service holds a non-empty playlist
			// that matches ours, the screen adopts the service's instance, so both share one
			// current index and playback state. If the service's playlist is empty or null, ours
			// is handed to the service. If the service is playing some other non-empty list,
			// nothing is changed.
			if (playlist != null && audioService != null)
			{
				// check the playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service is given the same player type value that onStart sends as
					// PLAYER_TYPE, and its auto-play is turned off, so playback starts only
					// through playTrack below.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// if there is a track to auto play, play it...
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// Auto-play happens only when the service is stopped, or is paused on a different
				// playlist. For example, if autoPlayTrack is 2 and the service is paused on this
				// same playlist, nothing plays, and the index is still reset so the request is not
				// retried.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}

				// or if we show auto play on start, play first track...
				else if (autoPlayOnStart)
				{
					// This is the fallback when no specific track was asked for: play row 0 under
					// the same stopped-or-paused-elsewhere rule, then clear the flag so it happens
					// at most once.
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// playerBinding is left as it is. If it is still true, onStop can call unbindService
			// to release the connection.
			playerBound = false;
		}
	};

	/**
	 * Once the cache service connects, the shared audio_cache.dat is merged first and then this
	 * screen's own cache file is selected, so the selection sees the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111259_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The cache info dialog handle is dropped when the service goes away.
			cacheServiceBound = false;
			cacheInfoDialog = null;
		}
	};
	
	/**
	 * Set by playerConnection and cleared in onDestroy. Almost every playback path checks it for
	 * null, because the service may not be connected yet.
	 */
	private AudioService audioService;								// an instance of the AudioService class
	private AudioCacheService audioCacheService;                    // an instance of the Audio Cache class

	/**
	 * Set by cacheConnection. Context menu actions use audioCacheService directly when it is
	 * present, and otherwise fall back to startService intents.
	 */
	private boolean cacheServiceBound;								// true if we are bound to the audio cache service

	
	//-----------------------------------------------------------------------------------------
	// onCreate()
	//-----------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onCreate performs setup in this order: controls, list, restored state, auto-play flags,
		// then the playlist. Playlist creation comes last because it may call updateAdapter, which
		// needs recyclerView and layoutManager and may read the auto-play flags.
		super.onCreate(savedInstanceState);

		// The broadcast manager is obtained here because onStart registers the three receivers
		// with it and onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// set the title in the toolbar...
		setToolbarTitle(R.string.Radio111259_activity_title);

		// inflate the music controls into place...
        ViewStub musicViews = (ViewStub) findViewById(R.id.music_controls);
        // The layout holds a ViewStub where the radio control bar goes. If inflation returns
        // nothing, the stub is hidden.
        if (musicViews != null)
        {
            musicViews.setLayoutResource(R.layout.radio_controls);
            // Passing -1, which is View.NO_ID, tells the stub not to override the id of the
            // inflated root, so the views inside keep their own ids, such as play, pause and stop.
            musicViews.setInflatedId(-1);
            View inflated = musicViews.inflate();
            if (inflated == null)
            {
            	musicViews.setVisibility(View.GONE);
            }
        }
        
        // set up play, pause and stop buttons...
        if (playButton == null)
        {
            // The buttons exist only after the stub has inflated, which is why this lookup comes
            // after it. A missing button is simply left unwired.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }

        // get recycler view...
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes do not resize it, so adapter
		// updates skip a full relayout.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager...
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get the accent color for indicators, etc...
		if (accentColor == -1)
		{
			// The station id is only fetched while accentColor still holds the -1 sentinel.
			accentColor = StationUtils.getStationId(this);
		}

		// This records whether a track-info fetch was in progress at save time. If one was, or the
		// dialog was showing, the playlist load below passes 0 instead of the 24-hour limit.
		boolean restoredTrackInfo = false;
    	if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the key written in onSaveInstanceState, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also writes it into the title view right away, so the bar
            // does not flash blank after a rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
			// The refresh state and the expandable flag are restored here, so the else branch
			// below can skip recomputing them when the manager is busy.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check intent for a track to auto play
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh create. A recreated activity
			// would otherwise restart the track on every rotation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // Coming back through the playback notification must not restart playback, and neither
        // must a recreation. Both cases disable the start-up auto-play.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// get any existing playlist...
        	if (!Radio111259_PlaylistManager.isLoadingOrExpanding(this))
		{
			//----------------------------------------------------
			// inline playlist?
			//----------------------------------------------------
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111259_track_types, R.array.Radio111259_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast. NOT_LOADED triggers expandPlaylist.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? PLAYLIST_EXPIRE_MILLISECS : 0L);
			}
			else
			{
				// use the provided playlist template and expand it into a real playlist...
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously, with repeat off and
                // the saved shuffle mode. updateAdapter then shows it at once and runs the
                // auto-play check if the service is already bound.
                expander.path = "Radio111259/radio_playlist_482859_504518_111259";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio111259_track_files,R.array.Radio111259_track_titles, R.array.Radio111259_track_descriptions, R.array.Radio111259_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();
				updateAdapter();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist. The expandable
			// flags are recomputed only on a fresh create, because a recreated activity already
			// restored them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111259_track_types, R.array.Radio111259_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// but if the playlist manager is busy we need to show the progress...
			if (Radio111259_PlaylistManager.isExpanding(this))
			{
				// If an expansion is running, the refresh action shows progress, or remembers to
				// show it once the menu is created.
				updateRefreshItem();
			}
		}

		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Look up the ad container and load an ad into it.
		LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		// get screen rotation
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		// The Display may be null. In that case rotation keeps its -1 default.
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// Passing -1 asks applyThemeColor to resolve the tint from the toolbar theme attribute.
		// onToolbarSwatchReady later calls it again with a concrete color.
		applyThemeColor(-1);
	}

	//-----------------------------------------------------------------------------------------
	// setTrackTitle()
	//-----------------------------------------------------------------------------------------

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState still saves
		// what should be shown.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	//-----------------------------------------------------------------------------------------
	// setCurrentTimeText()
	//-----------------------------------------------------------------------------------------
	
	private void setCurrentTimeText(String s)
	{
		// The view is cached after its first lookup. When the layout has no time view, the call
		// does nothing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	//-----------------------------------------------------------------------------------------
    // isPlayingThisPlaylist()
    //-----------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;

        // The check is true only when both the service and the local playlist exist and
        // Playlist.matches says they hold the same list. Receivers and controls use it to ignore
        // playback that belongs to other screens.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist))
            {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

	//-----------------------------------------------------------------------------------------
    // playTrack()
    //-----------------------------------------------------------------------------------------

    private void playTrack(int track)
    {
        // make the chosen item the current one...
        if (playlist != null)
        {
            // The local current index is moved before anything else, so the playlist handed to the
            // service below already points at the chosen row.
            playlist.setCurrentIndex(track);
        }

        RecyclerView lv = recyclerView;
        AudioListAdapter adapter = (AudioListAdapter)lv.getAdapter();
        // The item comes from the adapter. With no adapter, or no item at that position, nothing
        // is sent to the service, but the local current index set above remains.
        final AudioItem chosenAudio = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        // queue the track for playing ...
        if (chosenAudio != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries the row as TRACK_INDEX and is delivered with startService.
            // Clearing trackTitleView afterwards makes updateControls fetch the new now-playing
            // text.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", track);
            startService(intent);

            // clear track name, since we don't know it yet...
            trackTitleView = null;

            // now make sure the audio service is running...
            if (!playerBound)
            {
	            // If the service is not bound yet, the same intent is used to bind. The connection
	            // callback then refreshes the controls. When the service is already bound, the
	            // refresh happens here instead.
	            playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateControls();
            }
        }
    }
    
    /**
     * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
     * service is playing this playlist. Otherwise the controls are left unchanged.
     */
    private void updateControls()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // if the service has a track, show its title and time...
            if (audioService.hasCurrentTrack())
            {
                // The title is refetched only when the cached view is null, which happens after
                // playTrack or onStop. This keeps a title set by broadcasts from being overwritten
                // on every refresh.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            	// A position of -1 means the service has none, and it is shown as "0:00".
            	// Otherwise TimeFormatter formats the milliseconds.
            	int ms = audioService.getCurrentPosition();
       			setCurrentTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
               	if (audioService.isPlaying())
               	{
               		if (currentTimeView != null)
               		{
               			// One progress tick is scheduled a second from now. progressRunnable keeps
               			// rescheduling itself for as long as the service reports playing.
               			currentTimeView.postDelayed(progressRunnable, 1000);
               		}
               	}
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
	//-----------------------------------------------------------------------------------------
	// updatePlayPauseButtons()
	//-----------------------------------------------------------------------------------------
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the caller says playing and the service is playing this
		// playlist. For example, if another screen's list is playing, showPause stays false and
		// the play button remains visible.
		boolean showPause = isPlaying;
		if (isPlaying)
		{
			showPause = isPlayingThisPlaylist();
		}

		// toggle play and pause buttons...
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
        }
	}
	
	//-----------------------------------------------------------------------------------------
	// onDestroy()
	//-----------------------------------------------------------------------------------------
	
	protected void onDestroy()
	{
		// Any track-info task still running is cancelled, and the references are dropped, so the
		// destroyed activity is not held by a background callback.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case SETTINGS_WRITE_REQUEST:
			{
				// This is the return from the write-settings screen. If the permission is now
				// granted and the pending pair is still set, the ringtone flow resumes with the
				// storage permission step. If not, the pending pair is cleared.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						requestRingtonePermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each READ_* code is mapped to its RingtoneManager type, and the saved row is set only if
		// the first result is a grant. An empty result array, which can happen when the request is
		// interrupted, counts as a denial.
		switch (requestCode)
		{
			case READ_RINGTONE_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case READ_NOTIFICATION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case READ_ALARM_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending pair is cleared after every result, including codes passed on to super, so a
		// later request starts clean.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	//-----------------------------------------------------------------------------------------
	// onBackPressed()
	//-----------------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	//-----------------------------------------------------------------------------------------
	// onOptionsItemsSelected()
	//-----------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Refresh saves the scroll position and player state first, then starts a new
				// expansion. The expansion replaces the playlist when its broadcast arrives.
				savePlaybackState();
				expandPlaylist();
				
				getTrackChangedAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// put together the track info to share...
				String s = "";
				// The share text prefers the service's live data: the now-playing title, unless it
				// is the placeholder no_track string, followed by a space and the current item's
				// URI when that URI can be shared.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						s += getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri())
					{
						if (s.length() > 0)
						{
							s += " ";
						}
						s += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without live playback, the local current item is described instead. If that
					// yields nothing too, the text falls back to "listening to" plus the station
					// name.
					s += describeItem(playlist.getCurrentItem());
				}

				if (s.length() == 0)
				{
					s += getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
				}

				// The result is a plain-text ACTION_SEND with no chooser, so the system decides
				// how to offer the share targets.
				Intent sendIntent = new Intent();  
				sendIntent.setAction(Intent.ACTION_SEND); 
				sendIntent.setType("text/plain");

				// share the track info
				sendIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// This item only shows a toast. It does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				// handled stays false for both shuffle items, so super.onOptionsItemSelected also
				// receives them after the mode has been changed.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				// The repeat items count as handled only when a playlist exists. Otherwise they
				// fall through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			case R.id.stop:
			{
				// Stop is sent to the service as an intent. Without a service the item is still
				// reported as handled.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		// Items not handled here, including unknown ids, go to the base activity's menu handling.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}
		else
		{
			return true;
		}
	}

	//-----------------------------------------------------------------------------------------
	// getTrackChangedAction()
	//-----------------------------------------------------------------------------------------

	// the analytics event name for this activity type
	private static String getTrackChangedAction()
	{
		// Lower-casing "Radio" and appending "_event" yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//-----------------------------------------------------------------------------------------
	// loadPlaylist()
	//-----------------------------------------------------------------------------------------

	private void loadPlaylist(long deadline)
	{
		// load the playlist through the playlist manager...
		final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.LOAD", 
		        null, 
		        this, 
		        Radio111259_PlaylistManager.class);
		// The manager reads this filename and the maximum age. Passing 0 instead of
		// PLAYLIST_EXPIRE_MILLISECS is how onCreate requests the restored-dialog variant of the
		// load.
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111259_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", deadline);
		// The outcome comes back through PlaylistManagerReceiver. LOADED installs the playlist,
		// and NOT_LOADED falls back to expandPlaylist.
		startService(intent);
	}
	
	//-----------------------------------------------------------------------------------------
	// expandPlaylist()
	//-----------------------------------------------------------------------------------------

	private void expandPlaylist()
	{
		// tell the service to expand this playlist..
		final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.EXPAND", 
		        null, 
		        getApplicationContext(), 
		        Radio111259_PlaylistManager.class);

		// add the requested expander template
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The template playlist is built with automatic source, the saved shuffle mode and repeat
        // off. It is stored as the manager's current playlist before the intent is started, so the
        // service can find it when it runs.
        expander.path = "Radio111259/radio_playlist_482859_504518_111259";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		// use the list of files, titles and descriptions from the given resource id...
		Radio111259_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four resource array ids let the manager read the file names, titles, descriptions
		// and track types itself, rather than having them copied into the intent.
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111259_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111259_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111259_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111259_track_types);
		
		// provide the name of the file for the playlist
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111259_playlist.json");
		// Saving after expansion means PLAYLIST_EXPANDED needs no separate savePlaylist call, and
		// onRestart will later find a SAVED status.
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The application context is used to build the intent, and the result arrives as
		// PLAYLIST_EXPANDED or ERROR. Both hide the refresh progress started on the next line.
		startService(intent);

		// show the progress...
		this.updateRefreshItem();
	}

	//-----------------------------------------------------------------------------------------
	// describeItem()
	//-----------------------------------------------------------------------------------------
	
	private String describeItem(AudioItem item)
	{
		// Builds a one-line description of an item for sharing. The parts in parentheses are
		// joined with ", " in the order album, artist, year.
		String s = "";
		if (item != null)
		{
			String title = item.title;
			// With a title, any of album, artist or year adds a parenthesised suffix. For example,
			// title "Song" with artist "Band" and year "Y" gives "Song (Band, Y)", while a title
			// alone stays "Song".
			if (title != null && title.length() > 0)
			{
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					// add the title
					s += title;

					// add album title, artist and/or year, if any...
					s += " (";
					if (hasAlbum)
					{
						s += albumTitle;
                        if (hasArtist)
                        {
                        	s += ", " + artist;
                        }
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasArtist)
					{
						s += artist;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
                    else if (hasYear)
                    {
                        s += year;
                    }
					s += ")";
				}
				else
				{
					s = title;
				}

				// A shareable URI is appended after a space, so a shared line includes a link back
				// to the item.
				if (item.hasShareableUri())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else
			{
				// An item with no title is described by its URI alone. An empty URI leaves the
				// result empty, and callers then fall back to the station name.
				if (item.uri != null && item.uri.length() > 0)
				{
					s += item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one stays empty.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
	//-----------------------------------------------------------------------------------------
	// setRingtone()
	//-----------------------------------------------------------------------------------------

	private void setRingtone(int index, int ringtoneType)
	{
        // The ringtone service is started only when all of these hold: external storage is
        // mounted, a playlist exists, the index is valid, the item is not a live stream, and for a
        // phone ringtone the device has telephony. Each failure shows its own toast.
        String external = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(external))
        {
		    AudioItem item = null;
    		// get the chosen item...
    		if (playlist != null)
    		{
    			if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // A live stream has no fixed file to copy, so it cannot become a tone. The
                    // toast names the tone type that was requested.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Phone ringtones need a telephony radio. Notification and alarm sounds
                        // are still allowed on devices without one.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // start the ringtone setter service...
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder (needed to locate
                            // asset files) and the tone type. Its RINGTONE_SET or ERROR broadcast
                            // goes to SetRingtoneReceiver.
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	//-----------------------------------------------------------------------------------------
	// getRingtoneTypeName()
	//-----------------------------------------------------------------------------------------
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeString;
		// Turns a RingtoneManager type into a user-facing word for toasts. Callers in this class
		// pass only the three types handled here.
		switch (ringtoneType)
		{
    		case RingtoneManager.TYPE_RINGTONE:
    		{
    			typeString = R.string.ringtone;
    			break;
    		}
    		
    		case RingtoneManager.TYPE_NOTIFICATION:
    		{
    			typeString = R.string.notification_sound;
    			break;
    		}
    		
    		case RingtoneManager.TYPE_ALARM:
    		{
    			typeString = R.string.alarm_sound;
    			break;
    		}
    		
    		default:
    		{
				// Any other type throws, so an unexpected value fails loudly instead of showing a
				// blank word.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
		}
		
		return getString(typeString);
	}
	
	//-----------------------------------------------------------------------------------------
	// applyThemeColor()
	//-----------------------------------------------------------------------------------------
	
	private void applyThemeColor(int color)
	{
		// get the color that matches the current theme...
		if (color == -1)
		{
			// With -1, the color comes from the primary color of the toolbar theme style. If the
			// attribute does not resolve to a non-zero value, themeColor keeps whatever it held
			// before.
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				android.content.res.Resources.Theme themeId = ThemeUtils.getThemeStyle(this, attr);
				color = ThemeUtils.getPrimaryColor(themeId);
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}
		
		// get an alternate, or accent color...
		themeAltColor = themeColor;
		// The alternate color starts equal to themeColor and is replaced by the theme's accent
		// color when the toolbar theme resolves. getAccentColor is given themeColor to use as its
		// default.
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			android.content.res.Resources.Theme themeId = ThemeUtils.getThemeStyle(this, attr);
			themeAltColor = ThemeUtils.getAccentColor(themeId, themeColor);
		}

        // The same color is used to tint the play, pause and stop icons (SRC_IN keeps the icon
        // shape and replaces its color) and to color the title and time text.
        ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
        TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}
        TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(themeColor);
		}
        ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

    //-----------------------------------------------------------------------------------------
    // hasTelephony()
    //-----------------------------------------------------------------------------------------

    private boolean hasTelephony()
    {
        // Telephony counts as missing only when a TelephonyManager exists and reports
        // PHONE_TYPE_NONE. A null manager is treated as having telephony.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }

        return result;
    }

	//-----------------------------------------------------------------------------------------
	// requestRingtonePermission()
	//-----------------------------------------------------------------------------------------

	private void requestRingtonePermission(int requestCode, int itemIndex)
	{
		// save the index in case asked...
		pendingRequestCode = requestCode;
		// The code and row are stored first, because the permission result and the rationale
		// dialog both finish later, in other callbacks, and need them.
		pendingItemIndex = itemIndex;
		
		// The tone file is written to external storage, so this permission is requested before the
		// ringtone service runs.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!=
				PackageManager.PERMISSION_GRANTED)
		{
			// explain why we need the permission before requesting it...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// When the system says a rationale should be shown, the app's own dialog explains
				// the request first. OK then asks for the permission, and Cancel or dismissing the
				// dialog clears the pending pair.
				showPermissionDialog(getString(R.string.file_save_permission_request), 
				        new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from the field rather than from the
								// parameter, because this listener runs later. In this flow the
								// field still holds the code stored above.
								ActivityCompat.requestPermissions(Radio111259.this, 
								        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								        pendingRequestCode);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, 
                    new android.content.DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
			}
			else
			{
				// Without a rationale, the system dialog is shown directly.
				// onRequestPermissionsResult receives the answer under the same code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// If the permission is already granted, the tone is set right away and the pending
			// pair is cleared, since no callback will do it.
			switch (requestCode)
			{
				case READ_RINGTONE_REQUEST:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case READ_NOTIFICATION_REQUEST:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case READ_ALARM_REQUEST:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	//-----------------------------------------------------------------------------------------
	// requestWriteSettingsPermission()
	//-----------------------------------------------------------------------------------------

	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// save the index in case asked...
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		// This explains that the app needs to change system settings before it sets a tone. OK
		// leads to the system screen, and any other button or a cancel drops the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
                new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// This opens the system write-settings screen for this app's own package.
						// The result comes back to onActivityResult as SETTINGS_WRITE_REQUEST.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
						startActivityForResult(intent, SETTINGS_WRITE_REQUEST);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, 
            new android.content.DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
	}
	
	//-----------------------------------------------------------------------------------------
	// showPermissionDialog()
	//-----------------------------------------------------------------------------------------
	
	private void showPermissionDialog(String s, 
	        android.content.DialogInterface.OnClickListener l,
	        android.content.DialogInterface.OnCancelListener c)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Back or a tap outside goes to the cancel listener, so each exit path is covered.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(s)
			.setPositiveButton(android.R.string.ok, l)
			.setNegativeButton(android.R.string.cancel, l)
            .setOnCancelListener(c)
			.create()
		.show();
	}

	//-----------------------------------------------------------------------------------------
	// showToast()
	//-----------------------------------------------------------------------------------------

	/**
	 * Display a toast with the given string, re-using the toast and
	 * creating it if necessary.
	 */
	private void showToast(String s)
	{
		// Null or empty text is ignored.
		if (s != null)
		{
			int length = s.length();
			if (length > 0)
			{
				// One toast is created and reused, so a new message replaces the one on screen
				// instead of queueing behind it.
				if (toast == null)
				{
					// if the toast hasn't been created yet, create it...							
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(s);
					toast.show();
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	// isParentReachable()
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected boolean isParentReachable()
	{
		// can we get to the parent Material theme activity?
		return parentReachability.isReachable(this, "material");
	}
	
	//-----------------------------------------------------------------------------------------
	// updateRefreshItem()
	//-----------------------------------------------------------------------------------------

	private void updateRefreshItem()
	{
		// If the menu item exists, its action view is expanded to show progress. If it does not
		// exist yet, the request is remembered in refreshInProgress, and onCreateOptionsMenu
		// replays it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			// save state so we can start the animation later...
			refreshInProgress = true;
		}
	}

	//-----------------------------------------------------------------------------------------
	// hideRefreshItem()
	//-----------------------------------------------------------------------------------------

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		// The flag is cleared even with no menu item, so a later onCreateOptionsMenu does not
		// start progress that is no longer wanted.
		refreshInProgress = false;
	}
	
	//-----------------------------------------------------------------------------------------
	// onPrepareOptionsMenu()
	//-----------------------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	//-----------------------------------------------------------------------------------------
	// onCreateOptionsMenu()
	//-----------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu resource...
		MenuInflater inflater = getMenuInflater();
		// The menu is built in this order: inflate the resource, configure or remove share, then
		// configure or remove refresh.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled, the share item is forced into the toolbar with the share icon.
		// Otherwise it is removed from the menu.
		if (shareActionEnabled)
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
		
		// The refresh item exists only for expandable playlists. Its reference is kept for
		// updateRefreshItem and hideRefreshItem, and any progress requested before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			// get the menu item that we're going to animate...
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				updateRefreshItem();
			}
		}
		else
		{
			// Without a refresh action the reference is cleared, so the progress helpers fall back
			// to only tracking the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base activity finishes the menu with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	//-----------------------------------------------------------------------------------------
	// isToolbarEnabled()
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//-----------------------------------------------------------------------------------------
	// onToolbarSwatchReady()
	//-----------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 means no swatch color. In that case the control bar background is left
		// alone, but the text color is still applied as the control tint.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	//-----------------------------------------------------------------------------------------
	// onDelayedAdLoad()
	//-----------------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad()
	{
		// Loads an ad into the content ad container when the base activity signals a delayed ad
		// load.
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	//-----------------------------------------------------------------------------------------
	// onRestart()
	//-----------------------------------------------------------------------------------------
	
	protected void onRestart()
	{
		// Returning to a stopped activity refreshes an expandable playlist according to the
		// manager's status.
		super.onRestart();

		// did we expand the playlist already?  If so, get a new one...
		if (playlistExpandable)
		{
			// The ad helper is refreshed on return as well.
			AdHelper.refresh();
			// EXPANDED means the last playlist came from an expansion that has not been saved
			// since, so the template is expanded again. SAVED means the JSON file is current
			// enough to reload within the 24-hour limit. Any other status leaves the playlist as
			// it is.
			PlaylistStatus status = Radio111259_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// we saved the current playlist, reload it with the maximum allowable age...
				loadPlaylist(PLAYLIST_EXPIRE_MILLISECS);
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	// onResume
	//-----------------------------------------------------------------------------------------

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	//-----------------------------------------------------------------------------------------
	// onPause
	//-----------------------------------------------------------------------------------------
	
	@Override
    protected void onPause()
	{
        super.onPause();
		// The scroll position and playback state are written to preferences on every pause, so
		// updateAdapter can restore the scroll position the next time it runs.
		savePlaybackState();
		retainingInstance = false;
	}
	
	//-----------------------------------------------------------------------------------------
	// onStop
	//-----------------------------------------------------------------------------------------
	
	@Override
    protected void onStop()
	{
        // onStop undoes what onStart set up, and saves state before the screen becomes invisible.
        super.onStop();
        
        // save the expanded playlist...
        if (playlistExpandable && !Radio111259_PlaylistManager.isSavingOrExpanding(this))
        {
		    // The playlist is saved only when it is expandable and the manager is not already
		    // saving or expanding, so the two writes of the same JSON file do not overlap.
		    savePlaylist();
        }
        
		// The cache sync task is cancelled so it stops touching the cache service and the list
		// once the screen is no longer visible.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // The service is unbound whenever bindService was called, even if the connection never
        // arrived, and both flags are reset so onStart binds again.
        if (playerBound || playerBinding)
        {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
        }
        
        // stop reacting to service events...
        if (receiver != null)
        {
			// Each receiver is unregistered and its field set to null. onStart registers a
			// receiver only when its field is null, so this pairing prevents double registration.
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
        }

        if (setRingtoneReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// The cached title and seek bar views are dropped, so the next updateControls and the
		// progress ticks look them up again.
		trackTitleView = null;
		seekBar = null;

		// Any refresh progress is hidden here. An expansion still running will call
		// hideRefreshItem again when its broadcast arrives.
		hideRefreshItem();

		if (blinkRunner != null)
		{
			blinkRunner.stop();
		}
		// After stopping the blink, the time text is made visible, so it cannot be left hidden
		// halfway through a blink cycle.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//-----------------------------------------------------------------------------------------
	// onUserLeaveHint
	//-----------------------------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint()
	{
	}

	//-----------------------------------------------------------------------------------------
	// savePlaylist()
	//-----------------------------------------------------------------------------------------

	private void savePlaylist()
	{
		// The current playlist is stored as the manager's current playlist before the SAVE intent
		// starts, because the intent carries only the filename.
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.SAVE", 
		        null, 
                this, 
		        Radio111259_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111259_playlist.json");
		Radio111259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//-----------------------------------------------------------------------------------------
    // savePlaybackState()
    //-----------------------------------------------------------------------------------------

    private void savePlaybackState()
	{
		// The first fully visible row is used as the scroll position. NO_POSITION, for example
		// with an empty list, is stored as 0.
		AudioService.PlaybackState state;

		// save current track and list index...
		if (layoutManager != null)
		{
			int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisible == RecyclerView.NO_POSITION)
			{
				completelyVisible = 0;
			}

			// These values go to the activity's own preferences file, not to the shared
			// AudioActivity file that getPrefs reads.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor e = settings.edit();
				if (e != null)
				{
					e.putInt("listIndex", completelyVisible);
					if (playlist != null)
					{
						// The playback state is saved by enum name, together with the playlist's
						// current index, whenever a playlist exists.
						state = playlist.playbackState;
						e.putString("playerState", state.name());

						// save the current track so we can restore it...
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					e.commit();
				}
			}
		}
	}

    //-----------------------------------------------------------------------------------------
    // canWriteSettings()
    //-----------------------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // Before Android M there is no separate write-settings permission, so the result stays
        // true. From M on, Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    //-----------------------------------------------------------------------------------------
    // getActivityTypeForAnalytics()
    //-----------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics type label for this screen.
        return "Radio";
    }

    //-----------------------------------------------------------------------------------------
    // getActivityTitleForAnalytics()
    //-----------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string used for the toolbar title in onCreate.
        return getString(R.string.Radio111259_activity_title);
    }

    //-----------------------------------------------------------------------------------------
    // getParentClassNamesArray()
    //-----------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent screens are listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //-----------------------------------------------------------------------------------------
    // isDetailActivity()
    //-----------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //-----------------------------------------------------------------------------------------
    // setContentView()
    //-----------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        // The audio_main layout supplies the recycler, the music_controls stub and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //-----------------------------------------------------------------------------------------
    // getHandleCustomWindowColor()
    //-----------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //-----------------------------------------------------------------------------------------
    // onSaveInstanceState()
    //-----------------------------------------------------------------------------------------
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    { 
    	// Every key written here is read back in onCreate. Renaming a key on one side only would
    	// silently lose that value.
    	super.onSaveInstanceState(savedInstanceState);
		
		// The item being fetched is saved only when present, so onCreate's getParcelable returns
		// null otherwise, and restoredTrackInfo ends up false.
		if (trackInfoItem != null)
		{
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the bundle gets
        // no scroll key, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null)
        	{
        		trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The status text saved here is written back into the title bar by onCreate.
		savedInstanceState.putString("StatusText", statusText);
	}

	//-----------------------------------------------------------------------------------------
	// onRestoreInstanceState()
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// onRestoreInstanceState adds nothing of its own here.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//-----------------------------------------------------------------------------------------
	// onCreateDialog()
	//-----------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The managed dialogs are created once and reused. Their contents are filled in
		// onPrepareDialog.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated track info view is kept in a field because onPrepareDialog fills it
				// and onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)            				
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
					        {
								// Closing with OK or cancelling clears showingTrackInfo, so the
								// dialog is not re-shown after the next rotation.
								showingTrackInfo = false;
					        }
					    })
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
					        {
								showingTrackInfo = false;
					        }
					    })
						.create();
				break;
			}
			
			case GETTING_TRACK_INFO_DIALOG:
			{
				// show dialog saying we are getting track info...
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
                // The progress dialog has no determinate progress. It stays up until showTrackInfo
                // or an error path removes it.
                pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait cancels the running fetch and forgets the item.
						// removeDialog discards the managed dialog, so the next request builds a
						// fresh one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
                dialog = pd;
				break;
			}
			
			default:
			{
				// Unknown ids go to the base activity.
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}

	//-----------------------------------------------------------------------------------------
	// onPrepareDialog()
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Every time the track info dialog is shown, it is refilled from the trackInfo fields. The
		// progress dialog id starts the metadata fetch instead.
		if (id == DIALOG_TRACK_INFO)
		{
			// Preparing is skipped if the dialog is not meant to be showing, or its view has not
			// been inflated.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			
			// show track title...
			TextView tv;
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // An empty or null title is replaced by a "no title" string, so the title line is
                // never blank.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
                        ?
                        trackInfoTitle
                        :
                        getString(R.string.track_has_no_title));
            }
         
			// show album artist
			final ScrollView scrollView;
			// The sections for artist, album, year, stream statistics and description follow one
			// pattern: the heading, the divider line and the text are all shown when the value is
			// non-empty, and all hidden otherwise.
			View headingV = trackInfoView.findViewById(R.id.artist_heading);
			View ruleV = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
                if (headingV != null)
                {
                	headingV.setVisibility(View.VISIBLE);
                }
                if (ruleV != null)
                {
                	ruleV.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
			}
			else
			{
            	if (headingV != null)
            	{
					headingV.setVisibility(View.GONE);
            	}
            	if (ruleV != null)
            	{
					ruleV.setVisibility(View.GONE);
            	}
            	if (tv != null)
            	{
					tv.setVisibility(View.GONE);
            	}
			}
			
			// show album title
			headingV = trackInfoView.findViewById(R.id.album_heading);
			ruleV = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
                if (headingV != null)
                {
                	headingV.setVisibility(View.VISIBLE);
                }
                if (ruleV != null)
                {
                	ruleV.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
			}
			else
			{
            	if (headingV != null)
            	{
					headingV.setVisibility(View.GONE);
            	}
            	if (ruleV != null)
            	{
					ruleV.setVisibility(View.GONE);
            	}
            	if (tv != null)
            	{
					tv.setVisibility(View.GONE);
            	}
			}
			
			// show album year
			headingV = trackInfoView.findViewById(R.id.year_heading);
			ruleV = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
                if (headingV != null)
                {
                	headingV.setVisibility(View.VISIBLE);
                }
                if (ruleV != null)
                {
                	ruleV.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
			}
			else
			{
            	if (headingV != null)
            	{
					headingV.setVisibility(View.GONE);
            	}
            	if (ruleV != null)
            	{
					ruleV.setVisibility(View.GONE);
            	}
            	if (tv != null)
            	{
					tv.setVisibility(View.GONE);
            	}
			}
			
			// show shoutcast info
			headingV = trackInfoView.findViewById(R.id.shoutcast_heading);
			ruleV = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
                if (headingV != null)
                {
                	headingV.setVisibility(View.VISIBLE);
                }
                if (ruleV != null)
                {
                	ruleV.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
			}
			else
			{
            	if (headingV != null)
            	{
					headingV.setVisibility(View.GONE);
            	}
            	if (ruleV != null)
            	{
					ruleV.setVisibility(View.GONE);
            	}
            	if (tv != null)
            	{
					tv.setVisibility(View.GONE);
            	}
			}
			
			// show description...
			headingV = trackInfoView.findViewById(R.id.description_heading);
			ruleV = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			// The description is the last section, and the scroll position is restored after it is
			// set, because it is usually the longest text.
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
                if (headingV != null)
                {
                	headingV.setVisibility(View.VISIBLE);
                }
                if (ruleV != null)
                {
                	ruleV.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
					
                    // after the text is set, wait for layout and set the previous scroll location
                    // once again...
                    scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Scrolling is posted so it runs after layout. Before layout the
                        // ScrollView has no height, and the scrollTo would be lost.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
			}
			else
			{
            	if (headingV != null)
            	{
					headingV.setVisibility(View.GONE);
            	}
            	if (ruleV != null)
            	{
					ruleV.setVisibility(View.GONE);
            	}
            	if (tv != null)
            	{
					tv.setVisibility(View.GONE);
            	}
			}
		}

		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// get the track info, which starts a task...
			AudioItem item1 = trackInfoItem;
			// The fetch starts when the progress dialog is prepared, so every time that dialog is
			// shown, a new fetch begins for trackInfoItem.
			if (item1 != null)
			{
				// Live streams get listener statistics from the stream's server when the URI
				// differs from lastBadHtml. Otherwise empty stats are shown immediately.
				if (item1.type.isLiveStream())
				{
					// use the shoutcast server to get track info...
					if (isTrackChanged(item1.uri))
					{
						trackInfoItem = item1;
						MetadataFetchTask.DownloadListener loader = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onResult(ListenerStats stats)
							{
								showTrackInfo(item1, stats);
							}
						};
						// The task is kept in pendingTask, so cancelling the dialog or destroying
						// the activity can cancel it. Its listener passes the result to
						// showTrackInfo.
						pendingTask = new MetadataFetchTask(loader);
						((MetadataFetchTask) pendingTask).execute(item1.uri);
					}
					else
					{
						showTrackInfo(item1, ListenerStats.empty());
					}
				}
				else
				{
					// try reading via a non-streaming connection to get the track info...
					trackInfoItem = item1;
					// For files, the result goes to a separate callback class that combines the
					// item's own title and description with the file's tags.
					TrackInfoCallback loader = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The dialog shows the item's own title and description with the file's tags.
							new Radio111259_TrackInfoCallback(Radio111259.this, item1).onTrackInfo(info);
						}
					};
					// Asset files are opened from the APK assets and read through their file
					// descriptor. Any other item is read over a non-streaming connection from its
					// URI.
					if (item1.isAsset())
					{
						pendingTask = new AssetInfoTask(loader);
						try
						{
							String s = item1.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3". A null playlist counts
							// as no folder.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								s = playlist.folder + "/" + s;
							}
							// openFd throws IOException for a missing path, and for assets stored
							// compressed in the APK. The catch block reports both as errors.
							AssetFileDescriptor fileDescriptor = getAssets().openFd(s);
							((AssetInfoTask) pendingTask).execute(fileDescriptor);
						}
						catch (IOException e)
						{
							// an error occurred while opening the asset; report it immediately...
							e.printStackTrace();
							// On failure the task and item are cleared first, so the progress
							// dialog's cancel path and onSaveInstanceState see that nothing is
							// pending.
							pendingTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								// The dialog swap is posted rather than run inline, because this
								// code is still inside onPrepareDialog for the dialog being
								// removed.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										new android.support.v7.app.AlertDialog.Builder(Radio111259.this)
											.setMessage(getString(R.string.error_could_not_get_selected_item))
											.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
											.create()
										.show();
									}
								});
							}
						}
					}
					else
					{
						pendingTask = new StreamInfoTask(loader);
						((StreamInfoTask) pendingTask).execute(item1.uri);
					}
				}
			}
			else
			{
				// With no item to describe, for example a cancelled fetch whose dialog was
				// re-shown, the progress dialog is replaced by the same error message.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
          					removeDialog(GETTING_TRACK_INFO_DIALOG);
    						new android.support.v7.app.AlertDialog.Builder(Radio111259.this)
    							.setMessage(getString(R.string.error_could_not_get_selected_item))
    							.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
    							.create()
    						.show();
						}
					});
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	// showTrackInfo()
	//-----------------------------------------------------------------------------------------
	
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// The pending fields are cleared at once, so a rotation after this point does not restart
		// the fetch.
		pendingTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// The dialog work is posted to the handler, so it runs on the activity's thread
			// wherever the task's listener was called.
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					// Real stats are recognised by comparing them with the shared empty instance
					// by reference. Null and that instance both produce a plain title and a blank
					// statistics section.
					if (stats != null && stats != ListenerStats.empty())
					{
						String cr = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title becomes the item
						// title, a blank line, then the song title. For example, "Station" and
						// "Tune" become "Station", empty line, "Tune".
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + cr + cr + stats.getSongTitle() : item.title;
						// The statistics text has five lines: online or offline status, current
						// and unique listeners, peak listeners, maximum listeners, and bitrate,
						// each built from a formatted string resource.
						trackInfoShoutcast = getString(stats.streamStatus != 0 ? 
							R.string.metadata_status_online 
							: 
							R.string.metadata_status_offline) + cr +
							getString(R.string.metadata_current_listeners, new Object[] { stats.currentListeners, stats.uniqueListeners })	+ cr +
							getString(R.string.metadata_peak_listeners, new Object[] { stats.peakListeners }) + cr +
							getString(R.string.metadata_max_listeners, new Object[] { stats.maxListeners }) + cr +
							getString(R.string.metadata_bitrate, new Object[] { stats.bitrate });
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set to empty, so their sections are hidden for
					// radio items. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset, so a new dialog opens at the top.
					// showingTrackInfo is set before showDialog because onPrepareDialog returns
					// early without it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isTrackChanged(item.uri);
				}
			});
		}
	}
	
	//-----------------------------------------------------------------------------------------
	// isTrackChanged()
	//-----------------------------------------------------------------------------------------
	
	private boolean isTrackChanged(String html)
	{
		// Returns false for a null URI, or one equal to lastBadHtml, and true for anything else.
		// For example, with lastBadHtml null, every non-null URI counts as changed.
		return html != null && !html.equals(lastBadHtml);
	}

	//-----------------------------------------------------------------------------------------
	// isCachedFilePresent()
	//-----------------------------------------------------------------------------------------

	// true if the cache service has a file for the given cache entry
	private boolean isCachedFilePresent(String fileName)
	{
		// The check is true only with a bound cache service, a non-empty file name and an existing
		// file at the path the service resolves. CacheSyncTask uses it to check cache entries
		// against the disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}
	
	//-----------------------------------------------------------------------------------------
	// onRetainCustomNonConfigurationInstance()
	//-----------------------------------------------------------------------------------------
	
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Records that the instance is being retained across a configuration change. onPause
    	// resets the flag.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}

	//-----------------------------------------------------------------------------------------
	// onStart()
	//-----------------------------------------------------------------------------------------
	
    @Override
	protected void onStart() 
    {
		super.onStart();
		
		// The preferred player type is re-read on every start, so a change made in settings takes
		// effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the audio service...
		if (!playerBound && !playerBinding)
		{
			// playerBinding is set before bindService is called, so a second onStart before the
			// connection arrives does not bind twice. The START action and PLAYER_TYPE extra go
			// with the binding intent.
			playerBinding = true;
			Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, so every start and stop pair registers it exactly once.
		if (receiver == null)
		{
			// register a receiver so we get notified when song changes...
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			if (receiver != null)
			{
				localBroadcastManager.registerReceiver(receiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			// register a receiver so we get notified when a ringtone is set...
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null)
        {
            // register a receiver so we get notified when playlist events happen...
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// The controls are refreshed right away for a service that is already bound. When the
		// service is not bound yet, the connection callback refreshes them later.
		updateControls();
	}

    //-----------------------------------------------------------------------------------------
    // updateAdapter()
    //-----------------------------------------------------------------------------------------

    private void updateAdapter()
	{
		// updateAdapter shows the current playlist, restores the saved scroll position and runs
		// the auto-play rules when the service is already bound.
		int currentIndex = -1;
		
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once, with this activity as click and context menu listener.
		// Later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView lv = recyclerView;
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111259);
			lv.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the saved list index, if any...
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// The scroll position saved in onPause is restored, defaulting to row 0.
			currentIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentIndex);
			}
		}
		
		// Without a bound service, or without a playlist, the auto-play flags are left for the
		// connection callback to act on.
		if (playlist != null && audioService != null)
		{
			// if we are being asked to play a track when we come online, play it...
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// A track plays when the service is stopped, or paused on a different playlist
				// (the && binds tighter than the ||). For example, if the service is paused on
				// this same list, nothing plays, but autoPlayTrack is still reset.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			
			// or maybe we should auto play the first track?
			else if (autoPlayOnStart)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// When neither auto-play flag is set, there is nothing to clear. When
				// autoPlayOnStart was set, it is cleared below whether or not a track started.
				return;
			}

			// only start the first track once...
			autoPlayOnStart = false;
		}
	}

	// Get the preferences object that contains shuffle mode, etc.
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes are kept in a shared preferences file named after the audio
		// activity, separate from the scroll-position preferences.
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
	}

	// Get the shuffle mode from settings, or from the playlist if there are no settings
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences settings = getPrefs();
		String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

		// With no saved mode, the fallbacks are tried in order: the local playlist's mode, then
		// the service's mode, then SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Set the shuffle mode for the playlist and maybe display a toast message
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The mode is applied to both the local and the service playlist, because they can be
		// different instances, and it is persisted so getPlaylistMode returns it next time.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu items pass null, so they change the mode silently. The shuffle indicator passes a
		// message, which is shown as a toast.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Set the repeat mode for the playlist and maybe display a toast
	 * message
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The service is told through setRepeatMode, while the local playlist gets the field
		// directly. The mode is then saved under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	//-----------------------------------------------------------------------------------------
	// keepServicePosition()
	//-----------------------------------------------------------------------------------------

	// hand the new playlist to the service, keeping the service's current track selected
	private void keepServicePosition(Playlist newPlaylist)
	{
		// keepServicePosition hands a freshly loaded or expanded playlist to the service, and
		// tries to keep the same track selected.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds the activity's current playlist object, no index
				// search is needed. Only the playback state is copied before the hand-off.
				if (!servicePlaylist.equals(playlist))
				{
					// If the service is playing an unrelated list, the method returns without
					// touching it, so playback of that other list continues.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// find the current track and select it...
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually playing. Otherwise the playing item is looked up in the
					// new list, first as the same item, then by URI. With no current item, the
					// index becomes -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An invalid index, for example -1 when the track is no longer in the new
					// list, leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state, so the rows show the right
				// icon, and is then handed to the service with the player type that onStart sends.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//-----------------------------------------------------------------------------------------
	// AudioServiceReceiver
	//-----------------------------------------------------------------------------------------

	/**
	 * Broadcast receiver, looking for when the audio track changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		//--------------------------------------------------------------------------------------
		// onReceive
		//--------------------------------------------------------------------------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            // Broadcasts that arrive while the service is playing another screen's playlist are
            // ignored, so this screen's controls only follow its own playback.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name. A missing or unknown name would make valueOf
				// throw inside onReceive.
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch (s)
				{
					case Stopped:
					{
						// Stopped resets the seek bar and time to zero, shows the play button and
						// ends the pause blink with the time left visible.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// we got a stopped event, so reset the time...
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						
						if (blinkRunner != null && currentTimeView != null)
						{
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A real title left over from playback is cleared on stop. The no_track
						// placeholder is kept as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
                            setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						// we are preparing the player...
						if (audioService != null)
						{
							// While the player prepares, the bar shows the now-playing text and
							// the pause button, and the time is reset to zero.
							setTrackTitle(audioService.getNowPlayingText());
						}
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkRunner != null && currentTimeView != null)
                        {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

						// we got a preparing event, so reset the time...
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Playing:
					{
						// On Playing, updateControls refreshes the title and time and schedules
						// the one-second progress ticks. The blink is stopped in case the track
						// was paused before.
						updateControls();

						updatePlayPauseButtons(true);
						
						if (blinkRunner != null && currentTimeView != null)
						{
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						// On Paused, the play button is shown and the time starts blinking.
						// Stopped, Preparing and Playing each stop the blink again.
						updatePlayPauseButtons(false);
						
						if (blinkRunner != null)
						{
							blinkRunner.start();
						}
						break;
					}

					default:
					{
						break;
					}
				}
				
				// After any state change, the list is redrawn so the rows can show the new playing
				// or paused marker.
				RecyclerView lv = recyclerView;
				RecyclerView.Adapter adapter = lv.getAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.notifyDataSetChanged();
	        	}
        	}

        	else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
        	{
                // The position extra is in milliseconds and defaults to 0. The seek bar moves only
                // when one was found, and the time text is updated either way.
                if (seekBar != null)
                {
	        		int pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
       				setCurrentTimeText(TimeFormatter.format(pos));
	        	}
	        	else
	        	{
					int pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
       				setCurrentTimeText(TimeFormatter.format(pos));
	        	}
        	}

			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track placeholder. When the service is
				// stopped and a real title is on screen, the new text is blanked instead. For
				// example, a late title arriving after stop leaves the bar empty.
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
				}
				setTrackTitle(s);
			}

			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}

        	else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
			{
				// show the error...
				String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				// The service's error message replaces the title text. A broadcast without a
				// message changes nothing.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * AudioCacheServiceReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * SetRingtoneReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * PlaylistManagerReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
            String action = intent.getAction();

            // For a loaded playlist, wasPlaying is worked out before the playlist is replaced. It
            // is true when the service has no playlist, or holds one matching the old local list.
            if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // remember whether we are playing this playlist so we can start playing a new or reloaded one...
                boolean wasPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                
                // get music prefs from user...
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist always gets repeat off and the saved shuffle mode, whatever
                // modes were stored in the file.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                // let's get the loaded playlist, if any...
                Playlist servicePlaylist = Radio111259_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the screen unchanged.
                if (servicePlaylist != null)
                {
                    // replace the current playlist with the loaded one...
                    playlist = servicePlaylist;
       				playlist.repeatMode = repeatMode;
       				playlist.shuffleMode = shuffleMode;

                    // keep position in service playlist
                    keepServicePosition(playlist);

                    // The list is redrawn, which may run auto-play. The playlist is then saved, so
                    // the file reflects the modes just applied.
                    updateAdapter();
                    savePlaylist();
                    
                    // start playing new playlist...
                    if (wasPlaying)
                    {
                        // When the service was on this list, or on no list, the new instance
                        // replaces the service's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
					// After the swap, the controls and the pause blink are refreshed against the
					// new playlist, just as they are when the service connects.
					updateControls();
					
					// if the service is paused and we are using the fake blinking visual feedback,
					// turn on the blink timer...
					if (
						audioService != null
						&&
						isPlayingThisPlaylist() 
						&&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					)
					{
						if (blinkRunner != null)
						{
							blinkRunner.start();
						}
					}
                }
            }

            else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // if the playlist was not loaded, expand the template asset...
                expandPlaylist();
            }

            else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // remember whether we are playing this playlist so we can start playing a new or reloaded one...
                boolean wasPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get music prefs from user...
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // An expanded playlist follows the same steps as a loaded one, except for saving:
                // the manager saves it itself because expandPlaylist asks it to save after
                // expanding.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // let's get the expanded playlist, if any...
                Playlist servicePlaylist = Radio111259_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null)
                {
                    // we got a playlist, use it...
                    playlist = servicePlaylist;
       				playlist.repeatMode = repeatMode;
       				playlist.shuffleMode = shuffleMode;

                    // keep position in service playlist
                    keepServicePosition(playlist);

                    updateAdapter();

                    // start playing new playlist...
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Once expansion has finished, the refresh progress is hidden, whether or not a
                // playlist arrived.
                hideRefreshItem();
            }

            else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String s = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
            	if (s != null)
            	{
	            	// The status arrives as an enum name. Only an expansion error needs the UI to
	            	// react, by stopping the refresh progress.
	            	PlaylistStatus status = PlaylistStatus.valueOf(s);
		            switch (status)
		            {
		                case ERROR_SAVING:
		                {
		                    break;
		                }

		                case ERROR_LOADING:
		                {
		                    break;
		                }
		                
		                case ERROR_EXPANDING:
		                {
		                	hideRefreshItem();
		                    break;
		                }

		                default:
		                {
		                    break;
		                }
		            }
            	}
            }
        }
	}
	
	//-----------------------------------------------------------------------------------------
	// ContextMenuListener
	//-----------------------------------------------------------------------------------------

	/**
	 * Context menu handler for the audio list
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The context menu encodes the action in the group id and the row position in the item id.
		// onContextItemSelected reads both back.
		AudioItem item;

		// show a context menu...
		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is track info. It is offered only when the row has an item, and that
				// item's title heads the menu.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // set ringtone, etc. support...
			if (ringtoneAllowed && hasTelephony())
			{
				// Ringtone needs both the allow flag and telephony. Notification sounds, alarm
				// sounds and share depend only on their own flags.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	// Context Menu
	//-----------------------------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		// The item id carries the list row. An id of -1 is not a row, so such an item goes to
		// super.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		// The group id selects the action: 1 to 3 set tones, 4 shares, 6 shows track info, 11 to
		// 19 cover playback and cache actions, and any other group goes to super.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1: // ringtone
			{
				if (ringtoneAllowed)
				{
	                // A tone needs the system write-settings permission first. If it is already
	                // granted, the flow goes straight to the storage permission step. Otherwise
	                // the settings screen comes first, and onActivityResult continues from there.
	                if (canWriteSettings())
	                {
	                	requestRingtonePermission(READ_RINGTONE_REQUEST, index);
	                }
	                else
	                {
	                	requestWriteSettingsPermission(READ_RINGTONE_REQUEST, index);
	                }
				}
				break;
			}
			
			case 2: // notification sound
			{
				if (notificationAllowed)
				{
	                if (canWriteSettings())
	                {
	                	requestRingtonePermission(READ_NOTIFICATION_REQUEST, index);
	                }
	                else
	                {
	                	requestWriteSettingsPermission(READ_NOTIFICATION_REQUEST, index);
	                }
				}
				break;
			}
			
			case 3: // alarm sound
			{
				if (alarmAllowed)
				{
	                if (canWriteSettings())
	                {
	                	requestRingtonePermission(READ_ALARM_REQUEST, index);
	                }
	                else
	                {
	                	requestWriteSettingsPermission(READ_ALARM_REQUEST, index);
	                }
				}
				break;
			}
			
			case 4: // share
			{
				if (shareAllowed)
				{
                    if (playlist != null)
                    {
						AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String s = describeItem(audioItem);
                            // As on the toolbar share, an item with nothing to describe falls back
                            // to the station name.
                            if (s.length() == 0)
                            {
                                s += getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case 6:	// track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Both item kinds take the same path here. onPrepareDialog chooses the
						// stream or file fetch once the progress dialog is shown.
						if (audioItem.type.isLiveStream())
						{
							// get the track info for a stream...
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
						else
						{
							// get the track info for a file...
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				}
                break;
            }
            
            // Groups 14 and 15 play the chosen row directly, just like a tap on the row.
            case 14:
            case 15:
            {
                // play the chosen item...
                playTrack(index);

                getTrackChangedAction();
                getActivityTitleForAnalytics();
                break;
            }

			case 11:	// queue track and play cached copy if available
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Download-then-play applies only to downloadable items that are not live
					// streams. In any other case the method returns true without acting.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{	
						// build the intent that plays the item once it is downloaded...
						Intent playIntent = null;
						
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents that differ only in their extras would otherwise be
						// merged by the system into one.
						int playRequestCode = RequestCodes.next();
						Playlist servicePlaylist = this.playlist;
						final String title = audioItem.title;
						
						// The play intent describes the whole context the service needs later: the
						// row, the player type, the playlist id, the manager's action prefix, the
						// title, and a pending LOAD intent, so the service can reload this
						// playlist file itself when the download finishes.
						playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
						if (servicePlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", servicePlaylist.id);
						}
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111259_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
						}
                        Intent loadIntent = Radio111259_PlaylistManager.createLoadIntent(this, "Radio111259_playlist.json");
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							
						// we get the pending intent so we can start that same intent when the file is played later...
						PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						// The cache service downloads the URI and fires the pending play intent
						// when done. A bound service is called directly. Otherwise a DOWNLOAD
						// intent carrying the same pending intent is started.
						if (pendingIntent != null)
						{
							// if we have a service bound, use it to start downloading...
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}

                // Only this success path continues to the analytics calls and returns true at the
                // end.
                getTrackChangedAction();
                getActivityTitleForAnalytics();
                break;
            }

			case 12:	// cache track
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Group 12 caches a downloadable item that is not a live stream, without
					// playing it. AUTOPLAY false tells the unbound path not to start playback.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			case 13:	// cache track through the bound service
			{
				// Group 13 downloads only through a bound cache service. Without one it does
				// nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.download(audioItem.uri);
					}
				}
				break;
			}
			
			case 16:	// pause track
			{
                // Pause and stop act only on the row the service is currently playing, and only
                // when the service holds this playlist. Anything else is ignored.
                if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                {
					break;
                }
                
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
                break;
            }

			case 17:	// stop track
			{
                if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                {
					break;
                }

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
                break;
            }

			case 18:	// delete track cache file
			{
                // get the list item and delete the cached copy for the item...
                boolean changed = false;
                // Deleting a cached copy sets its cached length to 0. When the row is the one
                // currently playing from this list, playback is stopped first, so the player is
                // not reading the file being dropped.
                if (audioService != null && playlist != null)
                {
	                if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
	                {
	                    if (audioCacheService != null)
	                    {
	                        String uri = playlist.getUri(index);
	                        audioCacheService.setLength(uri, 0);
	                        changed = true;
	                    }
	                }
	                else
	                {
	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
	                    audioService.stopPlayback();
	                    if (audioCacheService != null)
	                    {
	                        String uri = playlist.getUri(index);
	                        audioCacheService.setLength(uri, 0);
	                    }
	                    changed = true;
	                }

	                // tell the list view to show the item as not-cached...
	                if (changed)
	                {
	                    // The rows are redrawn so the item no longer shows as cached.
	                    RecyclerView lv = recyclerView;
	                    RecyclerView.Adapter adapter = lv.getAdapter();
	                    if (adapter != null)
	                    {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
                }
                break;
            }

            case 19:    // delete cache file
            {
                // get the list item and delete the cached copy for the item...
                if (playlist != null)
                {
                    // Group 19 asks the cache service to delete the download, directly when bound
                    // or through a DELETE intent otherwise. The list is not redrawn here.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // tell the cache service to delete the file for the item and change the item state...
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                        else
                        {
                            // ask the cache service to delete the cache file for this item...
                            intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	//-----------------------------------------------------------------------------------------
    // onItemClick
    //-----------------------------------------------------------------------------------------
	
    @Override
    public void onItemClick(int index)
    {
        // if there was no selection made...
        if (index < 0)
        {
            // A negative index means nothing was chosen.
            return;
        }

        // queue the list item for playing ...
        playTrack(index);

        getTrackChangedAction();
        getActivityTitleForAnalytics();
    }

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service and plays its current
					// index, or 0 when there is no playlist, so the button resumes this list even
					// if another one was loaded.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					startService(intent);

					getTrackChangedAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it is playing this list. Otherwise
				// they just move the local selection and redraw the rows, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
	
						// tell the list view to show the new current item...
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null)
	                	{
	                		adapter.notifyDataSetChanged();
	                	}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
	
						// tell the list view to show the new current item...
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null)
	                	{
	                		adapter.notifyDataSetChanged();
	                	}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle shuffle mode...
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// The shuffle toggle sets SHUFFLE when the current mode is SEQUENTIAL, and
					// SEQUENTIAL for any other mode, with a toast either way.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// toggle repeat mode...
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					// The repeat toggle cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
					// missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------
	// progressRunnable
	//-----------------------------------------------------------------------------------------

	private Runnable progressRunnable = new Runnable()
	{
		// Each run shows the service's current position and posts itself again one second later
		// while the service is playing, so the ticking stops by itself when playback stops.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int ms = audioService.getCurrentPosition();
					// A position of -1 means none, and the time shows "0:00". The seek bar is
					// still given the raw value in that case.
					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// When a seek bar exists, the next tick is posted on it. Otherwise it is
						// posted on the time view, the one that updateControls used to start the
						// ticks.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int ms = audioService.getCurrentPosition();
					if (ms != -1)
					{
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/*
	 * Blinks the playback time while paused.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time text between visible and invisible. INVISIBLE keeps its space,
		// so the control bar does not shift while blinking.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	//-----------------------------------------------------------------------------------------
	// CacheSyncTask
	//-----------------------------------------------------------------------------------------

	/**
	 * Syncs the cache states of the playlist items with the cache files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owner must be set before execute. doInBackground reads the playlist, the services
		 * and the file checks through it.
		 */
		Radio111259 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Nothing is checked without both a playlist and a bound cache service. The task then
			// returns false, and the list is not redrawn.
			Playlist list = owner.playlist;
			boolean changed = false;
			if (list != null && owner.audioCacheService != null)
			{
				// Storage and network availability are sampled once for the whole pass, not once
				// per item.
				boolean storageAvailable = CacheConditions.isStorageAvailable();
				boolean networkAvailable = CacheConditions.canDownload();
				if (owner.audioService != null)
				{
					// With a bound player, the item the service is playing counts as current only
					// when the service holds this playlist. Otherwise an empty item is used, so no
					// row matches.
					boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (owner.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// A row marked cached is unmarked when storage is unavailable or
								// its file is missing. A DOWNLOADED row that is not marked cached
								// is marked if its file is present, and reset to NONE if not.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)))
									{
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A queued row is downloaded now when the network allows and the
								// item is downloadable and not a live stream. A row still showing
								// PLAYING or STREAMING that is not the current item is set to
								// STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owner.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. When the service is
							// neither playing nor paused, the row keeps its previous state.
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState playState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setState(uri, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service, only the cached flags are checked against the
					// files. Playback states are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (owner.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// A cached row whose file is present is skipped. One with a
								// missing file, or with storage unavailable, is unmarked and
								// counts as a change.
								if (cacheItem.cached)
								{
									if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									owner.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									// For rows not marked cached, only DOWNLOADED is checked. It
									// becomes cached if its file is present, and NONE otherwise.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any cache state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean) o;
			// The list is redrawn only when the pass changed something and the task was not
			// cancelled, for example by onStop.
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
