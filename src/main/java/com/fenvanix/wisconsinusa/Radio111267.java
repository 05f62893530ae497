/*
 * Shows a radio station's track list in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService whose local broadcasts keep the buttons, title and
 * elapsed time in step. The playlist is built directly from resource arrays, or, when it is
 * expandable, is loaded, expanded and saved by the Radio111267_PlaylistManager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves the playlist. A long press on a row
 * opens a context menu for track info, sharing and setting the track as a ringtone, notification
 * or alarm sound; the sound options pass through a write-settings and storage permission flow.
 * Track info fields, flags and the title survive recreation through the instance bundle, while the
 * list scroll position and playback state are kept in preferences.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of the AudioListAdapter; updateTrackList passes this activity in all three roles.
 */
public class Radio111267
		extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Set as the path of every playlist this activity builds, both in onCreate and in
	 * refreshPlaylist.
	 */
	private static final String playlistKey = "Radio111267/radio_playlist_482859_504518_111267";

	/**
	 * These three codes serve both as permission request codes for
	 * ActivityCompat.requestPermissions and as the keys that requestStoragePermissionForSetting
	 * and onRequestPermissionsResult map to RingtoneManager types.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstStart = true;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity;
	 * isParentReachable queries it with "material".
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	private int toolbarColor;
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
	 * it may still point at the last bound service; callers null-check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService follow cacheServiceConnection. While audioCacheService is
	 * null, the context-menu cache actions fall back to starting AudioCacheService with intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Saved only while the dialog is showing and restored in onCreate with a default of 0.
	 * showTrackInfo resets it to 0 for each newly opened dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of dialog 2; they are saved and restored through the
	 * instance bundle so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is restored in onCreate, and
	 * cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals it skips the metadata fetch and is
	 * shown with empty listener stats. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether the playlist goes through the PlaylistManager (load, expand, save) or is
	 * built straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. Whichever of
	 * onServiceConnected or updateTrackList first finds both playlist and service consumes it, so
	 * autoplay happens at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the instance is retained across a configuration change, and reset to false on
	 * every onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set. onCreate fills it from StationUtils.getStationId, and the share paths
	 * pass it to StationUtils.getStationName for the fallback text.
	 */
	int defaultColor = -1;
	/**
	 * -1 in both means no pending request. The code records which of the three sound kinds was
	 * asked for, and the type records the playlist position; every branch of the permission flow
	 * resets both once it finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing a
	 * new toast.
	 */
	private Toast toast = null;
	/**
	 * Starting values for the control colors; applyToolbarColors overwrites both.
	 */
	private int textColor = -536870913;
	private int accentColorTint = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context-menu entries. When one is false its item is not added, and its
	 * group handler in onContextItemSelected falls through without acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by every blink tick so the elapsed time alternates between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that built it; dialog and toast
	 * work from fetch callbacks is posted here.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh create only; -1 means none. When
	 * set it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; code below and elsewhere checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			showsElapsedTime();
			updatePlaybackUi();
			// Matches the Paused branch of AudioServiceReceiver: when the service is paused on
			// this playlist, the blink timer is stopped.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
			}

			// Three outcomes. If the service holds a non-empty playlist that matches ours, this
			// activity adopts the service's instance so both share one current index and state. If
			// the service's playlist is empty or null, ours is handed to it. If the service holds
			// a non-empty playlist that does not match, nothing is changed and it keeps its
			// playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// The same value 3 is also sent as the PLAYER_TYPE extra when binding in
						// onStart and when pressing play.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// An explicit autoplay index plays only when the service is stopped, or paused on
				// another playlist, so it never interrupts audio of this playlist. Both flags are
				// then cleared, and the return skips the generic first-track autoplay below.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				// Same condition as above, but it starts from the first track. For example, on a
				// fresh launch with a stopped service, track 0 starts.
				if (autoPlayPending) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Merges the shared cache file into the service before selecting this activity's own
			// cache file.
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111267_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops the listener tied to the lost cache service.
			cacheListener = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick shows the time view if the flag is true and hides it otherwise, then inverts the
	 * flag. With the flag starting false, the first tick hides the view, and startTimeBlink makes
	 * it visible when the timer starts.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms for as long as the service
	 * reports isPlaying, so it stops on its own when playback stops. A position of -1 means the
	 * service has no position and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// With a seek bar present, both the bar and the time text are updated and the
				// repost rides on the seek bar. Without one, only the time text is updated and the
				// repost rides on the time view.
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				showsElapsedTime();
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeCurrentText(formatTime(position));
				}
				else {
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111267_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// -1 means no muted swatch color, in which case the controls keep their background; the
		// vibrant color then goes to applyToolbarColors, where -1 falls back to the theme.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(vibrantColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * With swatchColor -1 the text color comes from the primary color of the resolved toolbar
	 * theme, and an unresolved theme attribute (0) keeps the previous textColor. Otherwise the
	 * swatch color itself is used. The accent tint starts as the text color and is replaced by the
	 * theme accent, which takes textColor as its fallback argument. The result tints the play,
	 * pause and stop icons and colors the title and time text.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		}
		else {
			textColor = swatchColor;
		}
		accentColorTint = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColorTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows pause only when playback is on and the service is on this playlist; otherwise shows
	 * play. For example, with the service playing another station, isForThis is false and play
	 * stays visible. The button views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isForThis = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isForThis) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isForThis) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111267_activity_title);

		// The stub is replaced by the radio_controls layout. -1 is View.NO_ID, so the inflated
		// root keeps the id from its own layout rather than taking the stub's.
		final ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.radio_controls);
			audioControls.setInflatedId(-1);
			View inflatedView = audioControls.inflate();
			if (inflatedView == null) {
				audioControls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated, so views from radio_controls
		// can be found; a button that is missing simply gets no listener.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the -1 sentinel triggers the lookup.
		if (defaultColor == -1) {
			defaultColor = StationUtils.getStationId(this);
		}

		// This local shadows the field. It becomes true also when a track info fetch was in flight
		// (pendingTrackInfoItem restored), which changes the maximum age passed to
		// loadPlaylistFromFile below, while the field receives only the saved flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The bundle keys read here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A saved title is put back on screen straight away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is honoured only when there is no saved state, so recreating the activity
			// after a rotation does not replay it.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Opening from the notification does not trigger the first-track autoplay.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded asynchronously from its file,
		// and a plain one is built synchronously from the resource arrays and shown at once. When
		// the manager is busy, nothing is started here; the receiver registered in onStart gets
		// its result.
		if (!Radio111267_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111267_track_types, R.array.Radio111267_track_files
			);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillisecs = 86400000L; // 86400000L is 1 day
				// Passes 0 instead of one day when track info is showing or was being fetched.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMillisecs = 0L;
				}
				loadPlaylistFromFile(maxAgeMillisecs);
			}
			else {
				// Resource playlists get the automatic source, the stored shuffle mode, repeat
				// off, and this class name as owner, matching the playlists built in
				// refreshPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = playlistKey;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Radio111267_track_files,
						R.array.Radio111267_track_titles,
						R.array.Radio111267_track_descriptions,
						R.array.Radio111267_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		}
		else {
			// With saved state the expandable flag and needRefresh were already restored from the
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111267_track_types, R.array.Radio111267_track_files
				);
				needRefresh = playlistExpandable;
			}

			// Shows refresh progress now, or defers it through startProgressWhenReady if the menu
			// is not built yet.
			if (Radio111267_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		// Volume control goes to music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies theme colors before any toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to load the playlist file, with the given maximum age as an extra.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * leads to refreshPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAgeMillisecs) {
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.LOAD",
				null, this, Radio111267_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111267_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending; onCreate treats a restored item as the track info
		// being shown.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is omitted and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reread on every start so a change made elsewhere is picked up.
		podcastMode = PodcastPreferences.getPlayerType(this);

		// START intent carrying the player type; BIND_AUTO_CREATE creates the service if it is not
		// running. The connection callback then syncs the playlist and any pending autoplay.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay balanced across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whatever service reference remains from an earlier binding; the new connection
		// refreshes the controls again when it arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, after returning from the background: a manager status of
		// EXPANDED starts another expansion, and SAVED reloads the file with a one-day age. Other
		// statuses leave the playlist as is.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio111267_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 86400000L; // 86400000L is 1 day
				loadPlaylistFromFile(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and playback state in the activity preferences each time
		// the screen leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skips saving while the manager is already saving or expanding.
		if (playlistExpandable && !Radio111267_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so the next onStart binds again.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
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

		// Clearing the title view also makes the next updatePlaybackUi rewrite the title from the
		// service, since that method only sets the title while this view is null; both views are
		// looked up again on demand.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any in-flight track info fetch so its callback does not act on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With the menu built, the refresh item's action view is expanded right away; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared even when no menu exists yet.
	 */
	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled, the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keeps a handle on the refresh item only while a refresh is possible, and replays any
		// progress request made before the menu existed.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenuItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.refresh) {
			handled = true;

			// Saves the scroll position first, so updateTrackList can restore it when the
			// refreshed playlist arrives.
			savePlaybackState();

			refreshPlaylist();

			// event report
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		}
		else if (id == R.id.share) {
			handled = true;

			// The share text comes from the service's now-playing text, unless that is empty or
			// the no_track string, followed by a space and the item uri when it is shareable.
			// Without a service track, the local current item is used. An empty result falls back
			// to the station name.
			String messageText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					messageText = getString(R.string.listening_to, trackName);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				messageText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (messageText.length() == 0) {
				messageText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
		}
		else if (id == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so the superclass still receives them after
			// the mode is changed.
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Hands this playlist to the service and asks it to play the current index, or
					// index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					startService(intent);

					// event report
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
				// When the service is on this playlist, previous and next go to the service.
				// Otherwise only the local playlist cursor moves, and the rows are redrawn so the
				// highlight follows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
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
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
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
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the stored mode, and shows a
				// toast with the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it is
		// fetched; other ids go to the superclass.
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
					.create();
			dialog = trackInfoDialog;
			break;
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// Removing rather than dismissing means the next showDialog(3) builds a
						// fresh dialog.
						removeDialog(3);
					}
				}
			});
			dialog = pdialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Fills the title, with a placeholder when it is empty. Each of artist, album, year,
			// listener stats and description shows its heading, divider and text only when
			// non-empty, and hides all three otherwise. For example, fillTrackInfo sets artist,
			// album and year to "", so those sections stay hidden.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = null;
					View textHeading = null;
					View textLine = null;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					textHeading = trackInfoView.findViewById(R.id.artist_heading);
					textLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.album_heading);
					textLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.year_heading);
					textLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					textLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.description_heading);
					textLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll is applied after the text is laid out; the
								// offset is 0 for a new dialog or the restored value after
								// recreation.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Preparing dialog 3 starts the fetch for the pending item. A live stream gets
			// MetadataFetchTask unless its uri equals lastBadHtml, in which case it is shown at
			// once with empty stats. An asset is read through AssetInfoTask, and any other item is
			// read through StreamInfoTask by uri.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						this.pendingTrackInfoItem = trackItem;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onResult(ListenerStats listenerStats) {
								// A null result from the fetch is replaced by empty stats, so
								// showTrackInfo always receives an object.
								showTrackInfo(trackItem, listenerStats != null ? listenerStats : ListenerStats.empty());
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(trackItem.uri);
						return;
					}
					showTrackInfo(trackItem, ListenerStats.empty());
					return;
				}

				this.pendingTrackInfoItem = trackItem;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// Non-live results are handled by a Radio111267_TrackInfoCallback created
						// for this activity and item.
						new Radio111267_TrackInfoCallback(Radio111267.this, trackItem).onTrackInfo(info);
					}
				};

				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.trackInfoTask = task;
					try {
						String trackUri = trackItem.uri;
						// The asset path is prefixed with the playlist folder when one is set. For
						// example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while an
						// empty folder leaves "a.mp3".
						String audioFolder = (playlist != null) ? playlist.folder : null;
						String trackUrl = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + trackUri
								: trackUri;
						task.execute(getAssets().openFd(trackUrl));
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;

						if (handler != null) {
							// Dismissing and the toast are posted rather than done inline because
							// this code is running inside the preparation of dialog 3 itself.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showToast(getString(R.string.error_could_not_get_file, trackItem.uri));
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(listener);
				this.trackInfoTask = task;
				task.execute(trackItem.uri);
				return;
			}

			// Reached when dialog 3 is prepared with no pending item; the dialog is removed and an
			// error toast is shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						showToast(getString(R.string.error_missing_metadata_item));
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On return from the write-settings screen, a granted permission resumes the saved request
		// at the storage-permission step; a refusal drops it. The superclass is always called.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermissionForSetting(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			// Only the first grant result is checked, since a single permission is requested. The
			// position comes from pendingRequestType, because the callback carries only the
			// request code.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clears the pending request on every path, including unknown codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Records the request, then asks the user to allow settings changes. OK opens the system
	 * screen for this package with REQUEST_WRITE_SETTINGS, so the flow continues in
	 * onActivityResult; the negative button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestId, final int position) {
		pendingRequestCode = requestId;
		pendingRequestType = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.fenvanix.wisconsinusa"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void requestStoragePermissionForSetting(final int requestId, final int position) {
		pendingRequestCode = requestId;
		pendingRequestType = position;

		// Without storage permission, either a rationale dialog is shown first, whose OK requests
		// the permission under the saved code, or the permission is requested directly; both paths
		// resume in onRequestPermissionsResult. With permission already granted, the sound is set
		// right away.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio111267.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode
							);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestId
				);
			}
			return;
		}

		switch (requestId) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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

	/**
	 * Builds the share text. Title "T", artist "A" and year "Y" give "T (A, Y)"; a title alone
	 * stays "T". An item without a title uses its uri, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem trackItem) {
		String nowPlaying = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				// builds "Title (Artist, Album, Year)" from whatever metadata is present
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}
				if (trackItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += trackItem.uri;
				}
			}
			else {
				String fileName = trackItem.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlaying = trackItem.uri;
				}
			}
		}

		// An item with neither title nor uri yields the empty string, which the share handlers
		// replace with the station name.
		String messageText = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
		return messageText;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellular = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			hasCellular = true;
		}
		else {
			int phoneType = tm.getPhoneType();
			hasCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasCellular;
	}

	private boolean canWriteSettings() {
		// Before API level 23 (M) there is no runtime check, so writing settings is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Needs mounted external storage, a valid position in the playlist, an item that is not a live
	 * stream, and, for ringtones only, a phone-capable device. Each failure shows its own toast.
	 * On success, SetRingtoneService receives the item, the playlist folder and the ringtone type,
	 * and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeStr = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeStr), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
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
			String ringtoneTypeStr = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeStr = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeStr = getString(R.string.alarm_sound);
			break;
		default:
			// Callers here pass only the three RingtoneManager types handled above.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeStr;
	}

	/**
	 * Hands the manager a fresh playlist with this path, the stored shuffle mode, repeat off and
	 * this owner, along with the resource array ids to expand it from, and asks for the file to be
	 * saved afterwards. Refresh progress stays visible until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Context appContext = getApplicationContext();
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.EXPAND",
				null, appContext, Radio111267_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio111267_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111267_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111267_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111267_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111267_track_types);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111267_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenuItem();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local cursor moves even when playback cannot start, so the list highlight still
			// follows the tap.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is turned off for an explicit track choice.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view lets updatePlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			// When the service is not bound, it binds with the same play intent and returns; the
			// connection callback refreshes the controls.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists, stores its name under
	 * PLAYLIST_MODE with a synchronous commit so getPlaylistMode sees it at once, and shows the
	 * message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, local playlist, then REPEAT_MODE in the player
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// event report
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the row position as its item id and the action as its group id: 6
		// info, 1 ringtone (also needs a phone), 2 notification sound, 3 alarm sound, 4 share.
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// -1 is not a row position, so the event is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();

		// Sets the pending item and opens progress dialog 3, whose preparation starts the fetch.
		if (menuGroup == 6) {
			if (playlist != null) {
				AudioItem contextMenuItem = playlist.getItem(position);
				if (contextMenuItem != null) {
					contextMenuItem.type.isLiveStream();
					pendingTrackInfoItem = contextMenuItem;
					showDialog(3);
				}
			}
			return true;
		}

		// A group whose conditions fail breaks out and still returns true at the end, so the event
		// is consumed; only unknown groups reach the superclass.
		switch (menuGroup) {
		case 1:
			// The sound groups check write-settings permission first and storage permission
			// second; both steps use the same code and position.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSetting(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSetting(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSetting(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent contextIntent = null;
				if (playlist != null) {
					AudioItem contextMenuItem = playlist.getItem(position);
					if (contextMenuItem != null) {
						String messageText = getNowPlayingText(contextMenuItem);
						if (messageText.length() == 0) {
							messageText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
						}
						contextIntent = new Intent(Intent.ACTION_SEND);
						contextIntent.setType("text/plain");
						contextIntent.putExtra(Intent.EXTRA_TEXT, messageText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (contextIntent != null) {
					startActivity(contextIntent);
					return true;
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem contextMenuItem = playlist.getItem(position);
				if (contextMenuItem != null && contextMenuItem.isDownloadable() && !contextMenuItem.type.isLiveStream()) {
					// Download-then-play: a PLAY intent for the service carries the index, player
					// type, playlist id, manager prefix and title, plus a pending load intent so
					// the service can reload this playlist. It is wrapped in a PendingIntent
					// handed to the cache service, or to a DOWNLOAD intent with autoplay when the
					// cache service is not bound. Each PendingIntent gets its own code from
					// RequestCodes.next().
					int requestCode = RequestCodes.next();

					Playlist loadedPlaylist = playlist;
					String playTitle = contextMenuItem.title;

					Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					if (loadedPlaylist != null) {
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", loadedPlaylist.id);
					}
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio111267_PlaylistManager.getPrefix());
					if (playTitle != null && !playTitle.isEmpty()) {
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", playTitle);
					}

					Intent loadIntent = Radio111267_PlaylistManager.createLoadIntent(this,
							"Radio111267_playlist.json");
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.download(contextMenuItem.uri, false, true, playPendingIntent);
					}
					else {
						Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", contextMenuItem.uri);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(cacheIntent);
					}

					// event report
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// Plain download without autoplay, done directly or through a DOWNLOAD intent, and
			// only for downloadable items that are not live streams.
			if (playlist != null) {
				AudioItem contextMenuItem = playlist.getItem(position);
				if (contextMenuItem != null && contextMenuItem.isDownloadable() && !contextMenuItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(contextMenuItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", contextMenuItem.uri);
					cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
					startService(cacheIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the group falls through.
			if (playlist != null && audioCacheService != null) {
				AudioItem contextMenuItem = playlist.getItem(position);
				if (contextMenuItem != null) {
					audioCacheService.cancelDownload(contextMenuItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);

			// event report
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only when the row is the current track of the service's playlist,
			// so a long press on another row does not stop unrelated playback.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		case 18:
			// If the row is playing, playback stops first; in both cases the cache length for its
			// uri is set to 0 through the cache service, and the rows are redrawn.
			if (audioService != null && playlist != null) {
				boolean handledCachePriority = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setLength(playlist.getUri(position), 0);
					}
					handledCachePriority = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setLength(playlist.getUri(position), 0);
					handledCachePriority = true;
				}
				if (handledCachePriority) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Deletes the cached file, directly or through a DELETE intent.
			if (playlist != null) {
				AudioItem contextMenuItem = playlist.getItem(position);
				if (contextMenuItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(contextMenuItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", contextMenuItem.uri);
					startService(cacheIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * A named preferences file shared for player modes, separate from the per-activity preferences
	 * used by savePlaybackState.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored name first: for example "SHUFFLE" gives SHUFFLE, while an unknown name makes valueOf
	 * throw and counts as missing. Then the local playlist's mode, the service's mode, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				try {
					shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
				}
				catch (IllegalArgumentException ex) {
					shuffleMode = null;
				}
			}
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private static String getEventName() {
		// Gives "radio_event".
		String category = "Radio".toLowerCase() + "_event";
		return category;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first fully visible row (0 when none is), which updateTrackList scrolls
			// back to, along with the playlist's playback state name and current index.
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isNewHtml(String newHtml) {
		// False for null and for the uri last recorded as bad.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		// Clears the fetch state immediately, then posts the UI part to the handler, so the dialog
		// work runs on the handler's thread whatever thread delivered the result. Dialog 3 is
		// removed before dialog 2 opens with a reset scroll.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ListenerStats listenerStats) {
		String shoutcast;
		// Real stats are those that are neither null nor the object returned by
		// ListenerStats.empty(), compared by reference. The song title is added below the item
		// title after a blank line, so "Station" and "Song" become "Station", a blank line, then
		// "Song".
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = listenerStats.getSongTitle().length() > 0
					? item.title + newline + newline + listenerStats.getSongTitle()
					: item.title;

			// A nonzero streamStatus reads as online. Lines for current and unique, peak and
			// maximum listeners and bitrate follow, each after a line separator.
			shoutcast = getString(listenerStats.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcast += newline + getString(R.string.metadata_current_listeners,
					listenerStats.currentListeners, listenerStats.uniqueListeners);
			shoutcast += newline + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
			shoutcast += newline + getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
			shoutcast += newline + getString(R.string.metadata_bitrate, listenerStats.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blank here, so their sections stay hidden in dialog 2.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Copies the current position from the service's playlist into a newly loaded one
	// and hands it to the service.
	private void applyServicePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this activity's playlist, its index is not
				// copied. A service playlist that does not match the new one ends the method
				// without handing anything over.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when it points at the item the
					// service is actually on. Otherwise that item is looked up in the new playlist
					// by identity, then by uri, and -1 results when both fail or no item is
					// current; an invalid index leaves the new playlist's own index.
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, and the new
				// playlist is then handed to the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String filePath) {
		// False when no cache service is bound or the name is empty; otherwise checks the file at
		// the path the cache service reports.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getPath(filePath)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Fixed configuration answers for this activity; isCacheEnabled false is what
	 * onServiceConnected passes to setAutoPlay.
	 */
	private static boolean isBackgroundAudio() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void startTimeBlink() {
		// Needs the time view to be known already. It is made visible when the timer starts, so
		// the blink begins from a shown state.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking up the bar if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00");
	}

	private void updatePlaybackUi() {
		// Acts only when the service is on this playlist. The title is written only while the
		// cached title view is null, and a playing service schedules progressUpdater to start
		// polling after one second.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeCurrentText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTimeCurrentText(String text) {
		// The time view is looked up lazily and cached; nothing happens if it is absent.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String track) {
		// Records the text in statusText, so it is saved in the bundle and restored in onCreate.
		statusText = track;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}

	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its three listeners and the row
		// layout; later playlists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio111267));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// Scrolls back to the row saved by savePlaybackState, or to the top.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// The autoplay rules of onServiceConnected, run from the other side. For example, if the
		// loaded playlist arrives before the service connects, nothing happens here and the
		// connection callback plays instead; if the service came first, this runs it. Without
		// pending autoplay the method returns early.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (!autoPlayPending) {
				return;
			}
			else {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Matching uses Playlist.matches rather than identity, so a reloaded copy of the same
		// playlist still counts.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.SAVE",
				null, this, Radio111267_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111267_playlist.json");
		// The playlist is handed over through the manager's static slot, which the SAVE action
		// then writes to the file.
		Radio111267_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one matching the old playlist, so the service is given the new instance
				// below.
				boolean playingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio111267_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Repeat mode is reset to the default, and shuffle comes from the stored
					// preference.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylistState(playlist);

					updateTrackList();

					// A freshly loaded playlist is handed back to the manager for saving.
					savePlaylist();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isBackgroundAudio();
					showsElapsedTime();
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
					}
					isCacheEnabled();
				}
				return;
			}
			if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				refreshPlaylist();
				return;
			}
			// Same adoption as for a load, without saving again, since refreshPlaylist asked the
			// manager to save after expanding; the refresh progress is hidden either way.
			if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio111267_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylistState(playlist);

					updateTrackList();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				hideRefreshMenuItem();
				return;
			}
			if (!"com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshMenuItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service is on another playlist, so another
			// station's events do not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				// Preparing shows the title, the pause button and a reset time; Stopped resets
				// progress, shows play and blanks a real title; Playing refreshes the controls;
				// Paused stops the blink. The rows are redrawn afterwards in every case.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrentText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					startTimeBlink();
					// The no_track text is left in place; any other title is blanked once playback
					// stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isBackgroundAudio();
					showsElapsedTime();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					stopTimeBlink();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the broadcast, with 0 if missing, and updates the seek
				// bar when there is one, otherwise just the time text.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrentText(formatTime(seekPosition));
					return;
				}
				showsElapsedTime();
				int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
				setTimeCurrentText(formatTime(seekPosition));
				return;
			}
			if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. While the service is
				// stopped and a real title is shown, new text is blanked instead, so a stopped
				// player shows no title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// An error message replaces the title; a missing message changes nothing.
			if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of this playlist with the files on disk and with the service's
	 * playback state on a background thread, then redraws the rows if anything changed. All state
	 * is read through activity, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111267 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// wifiConnected holds CacheConditions.isStorageAvailable() and mobileConnected
				// holds CacheConditions.canDownload(); the file checks below need the first, and
				// queued downloads need the second.
				boolean wifiConnected = CacheConditions.isStorageAvailable();
				boolean mobileConnected = CacheConditions.canDownload();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With the service on another playlist, AudioItem.empty() is used as the
					// current item for the comparisons below.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop also ends once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentMatch = item.isSameAs(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry flagged as cached loses the flag when storage is
								// unavailable or its file is gone. An entry in the DOWNLOADED
								// state without the flag gets the flag when the file exists, and
								// NONE otherwise.
								if (cacheItem.cached) {
									if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when downloads are possible,
								// for items that are downloadable and not live streams. Rows
								// marked PLAYING or STREAMING that are not the service's current
								// item become STOPPED.
								if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !currentMatch)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row the service is on is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused.
							if (samePlaylist && currentMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file and flag reconciliation runs; entries that
					// are already consistent are skipped with continue, so changed stays false for
					// them.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean) arg;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
