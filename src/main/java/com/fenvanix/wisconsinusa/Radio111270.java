/*
 * Hosts a radio playlist screen that builds or loads a Playlist, lists it through an
 * AudioListAdapter, and drives a bound AudioService by sending it start intents for play, pause,
 * stop, previous and next. Loading, expanding and saving the playlist go to
 * Radio111270_PlaylistManager as service intents, and the answers come back as local broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the title, elapsed time and
 * play/pause buttons in step with playback broadcasts, but only while this screen's playlist
 * matches the one the service holds. Binding and receiver registration happen in onStart and are
 * undone in onStop, so audioService is null until the first connection. Long-press menus add track
 * info dialogs, sharing, downloads and setting a track as ringtone, notification or alarm sound,
 * with permission detours for the last three.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Activity that acts as its own click listener for the player buttons and as the adapter's
 * item-click and context-menu listener, so row taps and long presses arrive at onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio111270 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Obtained in onCreate; onStart registers the audio, ringtone and playlist receivers with it
	 * and onStop unregisters them, so broadcasts only arrive while the activity is started.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last text passed to setTrackTitle; it is saved and restored across recreation and compared
	 * with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * The playlist this screen shows; it can be replaced by the service's matching instance on
	 * connection, or by the manager's loaded playlist when a load or expansion finishes.
	 */
	private Playlist playlist;

	/**
	 * -1 means not set yet; onCreate fills it from StationUtils.getStationId, and it is passed to
	 * StationUtils.getStationName to build the fallback share text.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Overwritten in onStart from PodcastPreferences; the intents sent to the service carry a
	 * fixed player type of 3 rather than this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

	private Toast toast = null;

	/**
	 * Defaults used until applyThemeColors replaces them from the toolbar theme or the palette
	 * swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; the audioService reference
	 * itself is not cleared when this drops to false.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Marks a bindService call whose connection has not arrived yet, so onStart does not bind a
	 * second time and onStop still unbinds.
	 */
	private boolean bindPending = false;
	/**
	 * Connection for AudioService; on connect it reconciles the two playlists and runs any
	 * autoplay requested by the launching intent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() may yield null, which is why every following step checks
			// audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;

			// Refreshes title, time and buttons first so the screen shows the service's state
			// before any autoplay changes it.
			refreshPlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// A paused session resumes blinking the elapsed time, as the Paused broadcast
				// would have done while the activity was stopped.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					if (blinker != null)
						blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this screen's playlist with
				// autoplay off, so the service has something to play when Play is pressed.
				if (playingPlaylist == null || playingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(playingPlaylist))
				{
					playlist = playingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playingPlaylist);
					}
				}
				// Autoplay must not interrupt: it runs only when the service is stopped, or paused
				// on a different playlist; a paused session of this same playlist is left alone.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index from the intent wins over starting at track 0; both
				// requests are cleared whether or not playback started, so each launch autoplays
				// at most once.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
						playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps pointing at the old service object
			// until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection for AudioCacheService; on connect it merges the shared cache file into the
	 * service and then selects this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.mergeCacheFile("audio_cache.dat");
			cacheService.selectCache("Radio111270_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the loader together with the cache service it depends on.
			trackInfoLoader = null;
		}
	};

	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra on a fresh start; -1
	 * means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True on a fresh launch that did not come from a notification; consumed by onServiceConnected
	 * or refreshPlaylistView, whichever can act first.
	 */
	private boolean autoPlayPending;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry also needs telephony.
	 */
	private boolean showRingtoneAction = false;
	private boolean showNotificationAction = false;
	private boolean showAlarmAction = false;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog and toast work from task callbacks that may finish
	 * off the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time text to make it blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// The flag holds what the next tick will show, so successive ticks alternate
				// visible and invisible.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than being
	 * built directly from resource arrays; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when progress should be shown but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private boolean showRefreshProgress;
	/**
	 * Controls whether the refresh action stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until the options menu is created, and null again when the refresh entry is removed.
	 */
	private MenuItem refreshItem;

	private int displayRotation = -1;

	/**
	 * Permission-flow request types; each is also passed as the requestCode to requestPermissions,
	 * so onRequestPermissionsResult can switch on the same values.
	 */
	private static final int SET_RINGTONE_WITH_PERMISSION = 1;
	private static final int SET_NOTIFICATION_WITH_PERMISSION = 2;
	private static final int SET_ALARM_WITH_PERMISSION = 3;

	/**
	 * Ids for the managed dialogs built by onCreateDialog and filled in by onPrepareDialog.
	 */
	private static final int SHOW_TRACK_IINFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * The request and track remembered across a permission detour; -1 in either means there is
	 * nothing to resume.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True while the track info dialog is showing; saved so a recreated activity knows a dialog
	 * was open.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;

	/**
	 * URI of the last live stream whose metadata fetch returned null; isNewStatus uses it to skip
	 * fetching that stream again. It is written from the fetch callback.
	 */
	volatile String lastBadHtml;

	/**
	 * Contents of the track info dialog, set by showTrackInfo or the track info callback, read by
	 * onPrepareDialog and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; callbacks compare it by identity with their own item
	 * to drop results of cancelled or superseded requests.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	int trackInfoScrollY;
	private View trackInfoView;

	private TrackInfoLoader trackInfoLoader;

	/**
	 * Polls the service for the playback position and shows it; it reschedules itself one second
	 * later only while the service reports playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int curPos = audioService.getCurrentPosition();
					// -1 means the service has no position, which is shown as 0:00.
					if (curPos != -1)
					{
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
					else
					{
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posted on the seek bar when one is attached, otherwise on the time view
						// below.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Yields "radio_event", the lower-cased activity type plus a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111270_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Sets the control colours; the argument is a text colour (onToolbarSwatchReady passes
	 * swatchText) and -1 asks to read it from the toolbar theme's primary colour instead. If the
	 * theme attribute resolves to 0, textColor keeps its earlier value.
	 */
	private void applyThemeColors(int backgroundColor)
	{
		if (backgroundColor == -1)
		{
			int textColorThemeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (textColorThemeResource != 0)
			{
				Resources.Theme titleTextColorAttribute = ThemeUtils.getThemeStyle(this, textColorThemeResource);
				int luminance = ThemeUtils.getPrimaryColor(titleTextColorAttribute);
				textColor = luminance;
			}
		}
		else
		{
			textColor = backgroundColor;
		}

		// tintColor starts as the text colour and is replaced by the theme's accent colour, with
		// textColor as the fallback, when the toolbar theme resolves.
		tintColor = textColor;

		int textColorThemeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (textColorThemeResource != 0)
		{
			Resources.Theme titleTextColorAttribute = ThemeUtils.getThemeStyle(this, textColorThemeResource);
			int luminance = ThemeUtils.getAccentColor(titleTextColorAttribute, textColor);
			tintColor = luminance;
		}

		ImageView trackImageView = (ImageView)findViewById(R.id.play);
		if (trackImageView != null)
		{
			// SRC_IN keeps each icon's shape and alpha but paints it entirely in textColor.
			trackImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		trackImageView = (ImageView)findViewById(R.id.pause);
		if (trackImageView != null)
		{
			trackImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(textColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(textColor);
		}

		trackImageView = (ImageView)findViewById(R.id.stop);
		if (trackImageView != null)
		{
			trackImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchText)
	{
		// -1 means the swatch has no background colour, so the controls keep their current
		// background and only the text colour is updated.
		if (swatchBackground != -1)
		{
			toolbarColor = swatchBackground;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111270_activity_title);

		// Replaces the stub with the radio_controls layout; NO_ID makes the inflated root keep the
		// id it declares in that layout instead of taking one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily, so an earlier lookup, such as from updatePlayPauseButtons,
		// is reused.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = StationUtils.getStationId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; the keys here must match those there exactly.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing counts as track info in progress, which later selects a
			// zero maxAge for the playlist load.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null pending item means a fetch was running when state was saved.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Only a non-null saved title is reapplied, so a fresh activity keeps the layout's
				// default text.
				setTrackTitle(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;

		Intent theIntent = getIntent();
		if (theIntent != null)
		{
			// The autoplay index is read only on a fresh start, so rotating or recreating the
			// screen does not restart playback.
			autoPlayTrackIndex = savedInstanceState == null ? theIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = theIntent.getBooleanExtra("fromNotification", false);
		}

		// A launch from a notification returns to the current session instead of autoplaying the
		// first track.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification);

		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver.
		if (Radio111270_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// On recreation playlistExpandable and needRefreshAction come from the saved
				// state, so they are recomputed only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111270_track_types, R.array.Radio111270_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio111270_PlaylistManager.isExpanding(this))
			{
				// Shows progress now or, if the menu item is not created yet, records that it
				// should appear later.
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111270_track_types, R.array.Radio111270_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// maxAge is 0 while track info is showing or being fetched, and otherwise
				// DAY_IN_MILLIS (86,400,000 ms); the playlist manager receives it as
				// MAX_AGE_MILLISECS.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays and
				// listed at once, with repeat off and the current shuffle mode.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio111270/radio_playlist_482859_504518_111270";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio111270_track_files, R.array.Radio111270_track_titles, R.array.Radio111270_track_descriptions, R.array.Radio111270_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();

				refreshPlaylistView();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the text colour from the toolbar theme until a palette swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this screen's playlist before play starts, and the track
					// index falls back to 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio111270.this, audioService.getClass());
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio111270.this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio111270.this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they just move the local selection and redraw the list.
				if (isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio111270.this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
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
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio111270.this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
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
			else if (viewId == R.id.indicator_shuffle)
			{
				// SEQUENTIAL switches to SHUFFLE; SHUFFLE or any other mode switches to
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();

				switch (mode)
				{
					case SEQUENTIAL:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;

					case SHUFFLE:
					default:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or null mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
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

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, which the adapter may report for no row, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry stores the track position as its item id and the action as its group id;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio as well as the flag; notification and alarm
			// entries only need their flags.
			if (showRingtoneAction && hasTelephony())
			{
				menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction)
			{
				menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction)
			{
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text for a track. For title "Song", artist "A", no album and year "1999" it
	 * yields "Song (A, 1999)", then appends the URI after a space when hasShareableUri is true,
	 * and finally formats it into the listening_to string. With no title the URI alone is used;
	 * with neither it returns "" so callers can fall back to the station name.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			String thisTitle = item.title;
			if (thisTitle != null && thisTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				title = thisTitle;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title += item.uri;
				}
			}
			else
			{
				thisTitle = item.uri;
				if (thisTitle != null && thisTitle.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position set in onCreateItemContextMenu; -1 is not a track
		// entry and goes to the superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null)
						{
							theItem.type.isLiveStream();

							// onPrepareDialog for GET_TRACK_INFO_DIALOG reads pendingItem to start
							// the fetch, so it must be set before showDialog.
							pendingItem = theItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				case GROUP_SHARE:
				{
					if (showShareAction)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(position);

							if (item1 != null)
							{
								String text = buildTrackLabel(item1);

								// An empty label falls back to the station name built from
								// accentColor.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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

							return true;
						}
					}
					break;
				}

				// Ringtone, notification and alarm all need WRITE_SETTINGS first; without it the
				// request is parked in pendingRequestType and pendingTrackIndex until
				// onActivityResult. These cases return true even when the flag is off.
				case GROUP_RINGTONE:
				{
					if (showRingtoneAction)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_RINGTONE_WITH_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_RINGTONE_WITH_PERMISSION, position);
						}
					}

					return true;
				}

				case GROUP_NOTIFICATION_SOUND:
				{
					if (showNotificationAction)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_NOTIFICATION_WITH_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_NOTIFICATION_WITH_PERMISSION, position);
						}
					}

					return true;
				}

				case GROUP_ALARM_SOUND:
				{
					if (showAlarmAction)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_ALARM_WITH_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_ALARM_WITH_PERMISSION, position);
						}
					}

					return true;
				}

				// Builds a PLAY intent for the service and wraps it in a PendingIntent the cache
				// service can fire when the download finishes; it carries the track index,
				// playlist id, manager action prefix, optional title and a second PendingIntent
				// that reloads the saved playlist JSON. The two PendingIntents get separate
				// RequestCodes.next() values so they are not merged.
				case GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							String title = item1.title;

							// Intent that starts playback once the download has finished
							Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
							if (playlist != null)
							{
								playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111270_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
							}
							Intent loadIntent = Radio111270_PlaylistManager.createLoadIntent(this, "Radio111270_playlist.json");
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// If no PendingIntent could be made, the download is not started.
							if (autoPlayIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the same
							// download is requested through a start intent to AudioCacheService.
							if (cacheService != null)
							{
								cacheService.download(item1.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}

				case GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item1.uri);
								return true;
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);

								startService(cacheIntent);

								return true;
							}
						}
					}
					break;
				}

				case GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);
							return true;
						}
					}
					break;
				}

				case GROUP_PLAY:
				case GROUP_RESUME:
				{
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				case GROUP_PAUSE:
				{
					// Pause and stop act only when the service is playing this playlist and the
					// long-pressed row is its current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio111270.this, audioService.getClass());

							startService(playIntent);

							return true;
						}
					}
					break;
				}

				case GROUP_STOP:
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent playIntent = new Intent(audioService.getStopAction(), null, Radio111270.this, audioService.getClass());

							startService(playIntent);

							return true;
						}
					}
					break;
				}

				// Marking as played sets the cached length to 0; if the track is the one currently
				// playing, playback is stopped first.
				case GROUP_MARK_AS_PLAYED:
				{
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
							{
								cacheService.setLength(playlist.getUri(position), 0);
							}
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setLength(playlist.getUri(position), 0);
							needRefresh = true;
						}

						// Without an adapter the case breaks out instead of returning here.
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				case GROUP_REMOVE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteDownload(item1.uri);
								return true;
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item1.uri);

								startService(cacheIntent);

								return true;
							}
						}
					}
					break;
				}

				default:
				{
					// Unknown groups go to the superclass.
					return super.onContextItemSelected(item);
				}
			}

			// Every handled group that breaks out of the switch still reports the item as
			// consumed, whether or not its action ran.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon when sharing is enabled, and
		// removed from the menu otherwise.
		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; keeping refreshItem null
		// makes later show/hide progress calls defer or do nothing.
		if (!needRefreshAction)
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				showRefreshProgress();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasMatched = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Scroll position and current track are written to preferences before the playlist
				// is rebuilt.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				wasMatched = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasMatched = true;
				break;
			}

			case R.id.share:
			{
				String text = "";

				// Share text prefers the service's now-playing text, unless it is the no_track
				// string, plus the shareable URI; then the playlist's current item; then the
				// station name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String theTitle = audioService.getNowPlayingText();
					if (theTitle != null && theTitle.length() > 0 && !theTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, theTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 = playlist.getCurrentItem();
					text = buildTrackLabel(item1);
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				wasMatched = true;
				break;
			}

			// The repeat entries count as handled only when a playlist exists, so without one the
			// item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasMatched = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasMatched = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasMatched = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle entries leave wasMatched false, so the item is then also passed to
				// the superclass.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio111270.this, audioService.getClass());

					startService(stopIntent);
				}

				wasMatched = true;
				break;
		}

		// Anything this switch did not claim gets the superclass result.
		if (!wasMatched)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the managed dialogs: the info dialog's OK and cancel both clear showingTrackInfo; the
	 * progress dialog's cancel stops the running task and removes the dialog so the next
	 * showDialog builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case SHOW_TRACK_IINFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case GET_TRACK_INFO_DIALOG:
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no running task the cancel leaves pendingItem and the dialog as
						// they are.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return gettingTrackInfoDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, fills each section and hides its heading, underline and text when the
	 * value is empty; for the progress dialog, starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_IINFO_DIALOG)
		{
			// The dialog is only filled when showingTrackInfo is set and its view was inflated in
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
				View sectionUnderline = trackInfoView.findViewById(R.id.artist_line);
				TextView theTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.VISIBLE);
					}
					if (theTextView != null)
					{
						theTextView.setText(trackInfoArtist);
						theTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.GONE);
					}
					if (theTextView != null)
					{
						theTextView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.album_heading);
				sectionUnderline = trackInfoView.findViewById(R.id.album_line);
				theTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.VISIBLE);
					}
					if (theTextView != null)
					{
						theTextView.setText(trackInfoAlbum);
						theTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.GONE);
					}
					if (theTextView != null)
					{
						theTextView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.year_heading);
				sectionUnderline = trackInfoView.findViewById(R.id.year_line);
				theTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.VISIBLE);
					}
					if (theTextView != null)
					{
						theTextView.setText(trackInfoYear);
						theTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.GONE);
					}
					if (theTextView != null)
					{
						theTextView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				theTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.VISIBLE);
					}
					if (theTextView != null)
					{
						theTextView.setText(trackInfoShoutcast);
						theTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.GONE);
					}
					if (theTextView != null)
					{
						theTextView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.description_heading);
				sectionUnderline = trackInfoView.findViewById(R.id.description_line);
				theTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.VISIBLE);
					}
					if (theTextView != null)
					{
						theTextView.setText(trackInfoDescription);
						theTextView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the new text has been laid out;
						// scrolling earlier could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (sectionHeading != null)
					{
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionUnderline != null)
					{
						sectionUnderline.setVisibility(View.GONE);
					}
					if (theTextView != null)
					{
						theTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams get listener metadata instead of file tags; a URI whose last fetch
				// returned null is not fetched again and shows empty stats.
				if (item.type.isLiveStream())
				{
					if (isNewStatus(item.uri))
					{
						MetadataFetchTask loader = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
						{
							@Override
							public final void onResult(ListenerStats status)
							{
								// A null result records the URI as bad so the next request for it
								// skips the network fetch.
								if (status == null)
								{
									lastBadHtml = item.uri;
								}
								// The identity check drops the result if the dialog was cancelled
								// or another item was requested meanwhile.
								if (pendingItem == item && currentTask != null)
								{
									showTrackInfo(item, status != null ? status : ListenerStats.empty());
								}
							}
						});
						currentTask = loader;
						loader.execute(item.uri);
						return;
					}

					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				// Shared callback for asset and stream tag readers; it forwards to
				// Radio111270_TrackInfoCallback only if this request is still current.
				TrackInfoCallback infoLoader = new TrackInfoCallback()
				{
					@Override
					public final void onTrackInfo(TrackInfo info)
					{
						if (pendingItem == item && currentTask != null)
						{
							new Radio111270_TrackInfoCallback(Radio111270.this, item).onTrackInfo(info);
						}
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoLoader);
					currentTask = task;

					try
					{
						// The asset path joins the playlist folder and the URI: folder "f" and uri
						// "a.mp3" give "f/a.mp3"; a null or empty folder uses the URI alone.
						String audioUrl = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + audioUrl : audioUrl);

						AssetFileDescriptor afd = getAssets().openFd(assetPath);

						task.execute(afd);
						return;
					}
					catch (IOException e)
					{
						// On failure the pending state is cleared and the dialog removal and toast
						// are posted to the handler, since this runs inside dialog preparation.
						e.printStackTrace();

						currentTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GET_TRACK_INFO_DIALOG);
									Toast.makeText(Radio111270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets have their tags read from the
				// URI.
				StreamInfoTask task = new StreamInfoTask(infoLoader);
				currentTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item nothing is fetched and only an error toast is posted.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Radio111270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * True when the URL is non-null and differs from the last one whose fetch failed; a null URL
	 * gives false.
	 */
	private boolean isNewStatus(String url)
	{
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs a bound cache service and a non-empty file name; then checks the path the service
	 * reports for that name on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Clears the request state at once so late callbacks are ignored, then fills the dialog fields
	 * and shows it on the main thread.
	 */
	void showTrackInfo(AudioItem item, ListenerStats stats)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			final AudioItem theItem = item;
			final ListenerStats theStats = stats;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);

					String line_separator = System.getProperty("line.separator");

					String shoutcastText = "";

					// ListenerStats.empty() is compared by identity and marks "no stats", which
					// leaves the listener section blank.
					if (theStats != null && theStats != ListenerStats.empty())
					{
						if (theStats.getSongTitle().length() > 0)
						{
							// With a song title the dialog title becomes the item title, a blank
							// line, then the song, e.g. "Station", "", "Song".
							trackInfoTitle = theItem.title + line_separator + line_separator + theStats.getSongTitle();
						}
						else
						{
							trackInfoTitle = theItem.title;
						}

						// Any non-zero streamStatus counts as online.
						String status = getString(theStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcastText = status + line_separator;
						shoutcastText += getString(R.string.metadata_current_listeners, theStats.currentListeners, theStats.uniqueListeners) + line_separator;
						shoutcastText += getString(R.string.metadata_peak_listeners, theStats.peakListeners) + line_separator;
						shoutcastText += getString(R.string.metadata_max_listeners, theStats.maxListeners) + line_separator;
						shoutcastText += getString(R.string.metadata_bitrate, theStats.bitrate);
					}
					else
					{
						trackInfoTitle = theItem.title;
					}

					trackInfoShoutcast = shoutcastText;
					// Live streams carry no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = theItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(SHOW_TRACK_IINFO_DIALOG);

					isNewStatus(theItem.uri);
				}
			});
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the instance is retained across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * For manager-backed playlists, re-reads the manager's status on return: an expanded playlist
	 * is expanded again, a saved one is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio111270_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back; pendingItem is written only when a fetch is running, so
	 * its absence means none was.
	 */
	@Override
	public void onSaveInstanceState(Bundle theState)
	{
		super.onSaveInstanceState(theState);

		if (pendingItem != null)
		{
			theState.putParcelable("GettingTrackInfo", pendingItem);
		}

		theState.putString("LastBad7Html", lastBadHtml);

		theState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored offset is saved.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					theState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		theState.putString("TrackInfoTitle", trackInfoTitle);
		theState.putString("TrackInfoAlbum", trackInfoAlbum);
		theState.putString("TrackInfoArtist", trackInfoArtist);
		theState.putString("TrackInfoYear", trackInfoYear);
		theState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		theState.putString("TrackInfoDescription", trackInfoDescription);

		theState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		theState.putBoolean("NeedRefreshAction", needRefreshAction);
		theState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		theState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless already bound or binding, registers the three local
	 * receivers, and refreshes the player controls, which do nothing until the service has
	 * connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindPending)
		{
			// bindPending is set before binding so a second onStart before the connection arrives
			// does not bind again.
			bindPending = true;
			Intent serviceIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, Radio111270.this, AudioService.class);
			serviceIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Updates controls only when the service holds this playlist. The title is taken from the
	 * service only while trackTitleView is null, which happens after onStop or playTrackAt, so
	 * text set by broadcasts is not overwritten.
	 */
	private void refreshPlayerUi()
	{
		if (audioService != null)
		{
			if (isCurrentPlaylistPlaying())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curPos = audioService.getCurrentPosition();
					setCurrentTimeText(curPos != -1 ? TimeFormatter.format(curPos) : "0:00");

					// Restarts the once-a-second position polling while playback is running.
					if (audioService.isPlaying() && currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True only when both sides exist and this playlist matches the service's.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persists scroll position and current track each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds even if the bind is still pending, unregisters receivers and stops
	 * the blinker with the time left visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio111270_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || bindPending)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes refreshPlayerUi reload the title from the service on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled so its callback finds no current task and does nothing.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playback state name and
	 * current index when a playlist exists, in the activity's private preferences;
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1)
			{
				firstVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);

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
	 * Selects the track, then plays it only when the adapter returns an item at that index and a
	 * service exists. If the service is not bound yet it binds with the same play intent and
	 * leaves the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio111270.this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the view reference lets refreshPlayerUi write the new track's title.
			trackTitleView = null;

			if (!audioServiceBound)
			{
				bindPending = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * Playing is shown only when the service plays this playlist; exactly one of play and pause is
	 * visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isCurrentPlaylistPlaying())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it is still saved with
	 * the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			switch (phoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					return false;

				default:
					return true;
			}
		}

		return true;
	}

	/**
	 * WRITE_SETTINGS became a special permission in API 23; older versions grant it at install, so
	 * they report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(
						message
				)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Remembers the request and track, then asks the user to open the system write-settings screen
	 * for this package; onActivityResult resumes the request if permission was granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * When the user comes back from the settings screen, a granted permission resumes the parked
	 * request; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second gate after WRITE_SETTINGS: external storage write permission. The request type
	 * doubles as the permission request code; once granted, it maps type 1, 2 and 3 to ringtone,
	 * notification and alarm and clears the parked request.
	 */
	private void setRingtoneWithPermission(int requestType, final int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, the explanation dialog is shown before asking
			// again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(
										Radio111270.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType
								);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case SET_ALARM_WITH_PERMISSION:
				{
					setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				case SET_NOTIFICATION_WITH_PERMISSION:
				{
					setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SET_RINGTONE_WITH_PERMISSION:
				{
					setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Runs the parked request for the matching type only on a grant, and clears the parked values
	 * on every path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_ALARM_WITH_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			case SET_NOTIFICATION_WITH_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_RINGTONE_WITH_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback state, returning whether anything changed so onPostExecute can
	 * redraw the list; it reads the activity through owner.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio111270 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changedAnything = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// When storage is unavailable, every cached file is treated as missing.
				boolean isConnected = CacheConditions.isStorageAvailable();
				boolean autoCache = CacheConditions.canDownload();

				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in so no item counts as the
					// current one.
					AudioItem item = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int indexLastItem = owner.playlist.size();
					for (int c = 0; c < indexLastItem && !isCancelled(); ++c)
					{
						AudioItem item1 = owner.playlist.getItem(c);

						if (item1 == null)
						{
							continue;
						}

						String download = item1.uri;
						boolean areSourcesTheSame = item1.isSameAs(item);

						if (owner.cacheService.contains(download))
						{
							CacheItem cacheItem = owner.cacheService.getItem(download);
							// An entry marked cached whose file is gone is unmarked.
							if (cacheItem.cached)
							{
								boolean fileExists = isConnected && owner.isCachedFileOnDisk(cacheItem.fileName);
								if (!fileExists)
								{
									owner.cacheService.setDownloaded(download, false);
									changedAnything = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = isConnected && owner.isCachedFileOnDisk(cacheItem.fileName);
								if (fileExists)
								{
									owner.cacheService.setDownloaded(download, true);
								}
								else
								{
									owner.cacheService.setState(download, CacheItem.CacheState.NONE);
								}
								changedAnything = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries start downloading only when automatic caching is
							// allowed and the item is a downloadable non-live track.
							if (autoCache && (itemState == CacheItem.CacheState.QUEUED))
							{
								if (item1.isDownloadable() && !item1.type.isLiveStream())
								{
									owner.cacheService.download(item1.uri);
								}
							}
							else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !areSourcesTheSame))
							{
								owner.cacheService.setState(download, CacheItem.CacheState.STOPPED);
								changedAnything = true;
							}
						}

						// The current item's cache state mirrors the service: streaming or
						// playing, paused, or left unchanged when neither.
						if (isCurrentPlaylist && areSourcesTheSame)
						{
							AudioCacheService tempCacheService = owner.cacheService;
							CacheItem.CacheState newState;
							if (owner.audioService.isPlaying())
							{
								newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (owner.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							tempCacheService.setState(download, newState);
							changedAnything = true;
						}
					}
				}
				else
				{
					int indexLastItem = owner.playlist.size();
					for (int c = 0; c < indexLastItem && !isCancelled(); ++c)
					{
						AudioItem item1 = owner.playlist.getItem(c);

						if (item1 == null)
						{
							continue;
						}

						String download = item1.uri;

						if (!owner.cacheService.contains(download))
						{
							continue;
						}

						CacheItem cacheItem = owner.cacheService.getItem(download);

						if (cacheItem.cached)
						{
							boolean fileExists = isConnected && owner.isCachedFileOnDisk(cacheItem.fileName);
							if (fileExists)
							{
								continue;
							}
							owner.cacheService.setDownloaded(download, false);
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileExists = isConnected && owner.isCachedFileOnDisk(cacheItem.fileName);
							if (fileExists)
							{
								owner.cacheService.setDownloaded(download, true);
							}
							else
							{
								owner.cacheService.setState(download, CacheItem.CacheState.NONE);
							}
						}
						else
						{
							continue;
						}
						changedAnything = true;
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService theCacheService = owner.cacheService;
			}

			return new Boolean(changedAnything);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean)result;

			// A cancelled task leaves the list as it is.
			if (!isCancelled())
			{
				if (anyChanges && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Applies repeat mode to the service and this playlist, persists it as REPEAT_MODE in the
	 * shared audio preferences, and toasts only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the shuffle mode on both this playlist and the service's playlist, which may be
	 * different objects, then persists it as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so rapid toggles replace the text instead of queuing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Preferences file shared by name, unlike getPreferences, which is private to this activity
	 * class.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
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

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service holds an equivalent but different instance, its current track
				// is carried over; a non-equivalent service playlist is left alone and nothing is
				// handed over.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at its current item, the item is
					// searched in the new playlist, first as an item and then by URI; -1 leaves
					// the selection unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the list shows the right
				// play or pause marks.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, then maps state, position,
	 * title and error broadcasts onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String theAction = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(theAction))
			{
				String stateString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Playing:
					{
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					// Preparing already shows the pause button and resets the time to 0:00 before
					// playback starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						// Paused makes the elapsed time blink; every other state stops the
						// blinking and leaves the time visible.
						if (blinker != null)
							blinker.start();
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)Radio111270.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the list so row markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(theAction))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(theAction))
			{
				String newTitle = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; real text arriving while stopped is blanked,
				// matching the Stopped handling above.
				if (newTitle == null || newTitle.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							newTitle = "";
						}
					}
				}
				setTrackTitle(newTitle);
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(theAction))
			{
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(theAction))
			{
				String error = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String theAction = intent.getAction();
			if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(theAction))
			{
			}
			else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(theAction))
			{
			}
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the current one and
	 * is synced with the service; a missing saved playlist triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String theAction = intent.getAction();

			if ("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(theAction))
			{
				// Decided against the old playlist before it is replaced; true when the service
				// holds no playlist or one matching the old list.
				boolean willMatchService = false;
				if (audioService != null)
				{
					boolean currentAudioServicePlaylist = audioService.getPlaylist() != null;
					willMatchService = !currentAudioServicePlaylist || audioService.getPlaylist().matches(playlist);
				}
				// The replacement keeps the current shuffle mode but its repeat mode is reset to
				// OFF.
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio111270_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshPlaylistView();
					// A freshly loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (willMatchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerUi();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								if (blinker != null)
									blinker.start();
						}
					}
				}
			}
			else if ("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(theAction))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(theAction))
			{
				boolean willMatchService = false;
				if (audioService != null)
				{
					boolean currentAudioServicePlaylist = audioService.getPlaylist() != null;
					willMatchService = !currentAudioServicePlaylist || audioService.getPlaylist().matches(playlist);
				}
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio111270_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshPlaylistView();

					if (willMatchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden after an expansion even if no playlist came back.
				hideRefreshProgress();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(theAction))
			{
			}
			else if ("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.broadcast.ERROR".equals(theAction))
			{
				String statusString = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Enum.valueOf throws for a status name that is not a PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a playlist built from the path and current modes, then sends the
	 * resource array ids and file name with SAVE_AFTER_EXPANDING so the result is also written to
	 * disk; the answer arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio111270_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Radio111270/radio_playlist_482859_504518_111270";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();

		Radio111270_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111270_track_files);
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111270_track_titles);
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111270_track_descriptions);
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111270_track_types);

		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111270_playlist.json");
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent expanderIntent = new Intent("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.action.LOAD", null, this, Radio111270_PlaylistManager.class);
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111270_playlist.json");
		expanderIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(expanderIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.action.SAVE", null, this, Radio111270_PlaylistManager.class);
		saveIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111270_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the save
		// request is started.
		Radio111270_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * With no refresh item yet, the request is remembered and applied by onCreateOptionsMenu; the
	 * flag is also saved with the instance state.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);

			showRefreshProgress = false;
		}
		else
		{
			showRefreshProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		showRefreshProgress = false;
	}

	/**
	 * Creates the adapter once and later just swaps its playlist, scrolls to the saved row, and
	 * performs any pending autoplay using the same rules as onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_radio111270);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int startPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(startPosition);
			}
		}

		// Without a connected service the autoplay flags stay set for onServiceConnected to
		// handle.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			// Reached after either autoplay branch, so a pending first-track autoplay is cleared
			// once an explicit index has been handled too.
			autoPlayPending = false;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
	 * stream and, for ringtones, telephony; then hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, and setRingtoneFromTrack only passes those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId = 0;

		switch (ringtoneType)
		{
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
		}

		return getString(resourceId);
	}

	/**
	 * Context menu group ids that onContextItemSelected switches on; each must differ from the
	 * others, as the switch has one case per value.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_MARK_AS_PLAYED = 18;
	private static final int GROUP_REMOVE_DOWNLOAD = 19;

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
}
