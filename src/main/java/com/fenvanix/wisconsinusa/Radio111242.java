/*
 * Shows a radio station list, plays it through a bound audio service and manages downloads through
 * an audio cache service. The playlist comes from one of two places. It is built straight from
 * resource arrays, or a playlist manager service loads, expands and saves it as a JSON file. The
 * manager's results arrive as local broadcasts, and PlaylistManagerReceiver handles them by
 * swapping the shared playlist field and handing it to the audio service. AudioServiceReceiver
 * turns playback broadcasts into button, time and title updates, and ignores them unless the
 * service is playing this activity's playlist. Track info is fetched by background tasks behind a
 * progress dialog and then shown in a managed dialog whose fields survive configuration changes in
 * the saved-instance Bundle. The service binding and the three receivers are set up in onStart and
 * released in onStop, so the two methods must stay paired.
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
 * Activity that also acts as its own click listener for the transport buttons and as the row-click
 * and context-menu listener for AudioListAdapter. refreshList passes this instance to the adapter
 * it creates, so list taps come back to onItemClick and long presses come back to
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio111242 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111242_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Lowercases "Radio" and appends "_event", so the result is always "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so every instance of this activity shares one reachability helper.
	 */
	private static ParentReachability sharedHelper = new ParentReachability();

	/// True if parent activity visible
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	/** Value used in savedInstanceState Bundle */
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Keys that onSaveInstanceState writes and onCreate reads back. Each key string must be
	 * identical in both places, or the restored value silently comes back as null, false or 0.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Keys for the five text fields of the track info dialog and the scroll offset of its
	 * description, so an open dialog can be rebuilt with the same content after recreation.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Keys for the refresh-action flags and the expandable flag. They let the options menu show
	 * the refresh progress again after recreation, even when the menu is rebuilt after onCreate.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY
			= "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * The two values must stay distinct, or one switch case would build or prepare the wrong
	 * dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Color reported by onToolbarSwatchReady, and used as the background of the music_controls
	 * layout.
	 */
	private int toolbarColor;

	/** The name of the preferences file */
	private static final String PREFS_NAME =
			"com.fenvanix.wisconsinusa.AudioActivity";

	/** The key for saving the index of the first visible list item */
	private static final String LIST_INDEX = "listIndex";
	/** The key for saving the playback state */
	private static final String PLAYER_STATE = "playerState";
	/** The key for saving the current track index */
	private static final String CURRENT_TRACK = "currentTrack";
	/** The key for saving the playlist mode */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/** The key for saving the repeat mode */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Service instance taken from the binder in onServiceConnected and cleared in onDestroy.
	 * Nearly every caller checks it for null, because button and menu actions can arrive before
	 * the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop. The null check in onStart is
	 * what stops a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set only by cacheServiceConnection. While it is null, the context menu download and delete
	 * actions start AudioCacheService with explicit intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Both receivers follow the same lifecycle as audioServiceReceiver: they are created and
	 * registered in onStart when null, and unregistered and set back to null in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate, before onStart registers any receiver with it. Receivers registered
	 * here only get broadcasts sent through LocalBroadcastManager within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** Task to update the cached files asynchronously */
	private CacheSyncTask cacheSyncTask;

	/** Content view of the track info dialog */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info description. onSaveInstanceState captures it from the live
	 * dialog, showTrackInfo resets it to 0 for a new track, and onPrepareDialog scrolls back to
	 * it.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackInfo and restored from the Bundle in onCreate. onPrepareDialog hides the
	 * matching dialog section whenever one of these is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track info that is queried before the track info dialog is presented
	/** The audio item to get track info for */
	AudioItem pendingItem;
	/** The task to run to get the track info */
	TrackInfoTask pendingTask;

	/**
	 * The last url whose track info could not be read
	 */
	volatile String lastBadHtml;

	/** True if the playlist can be expanded and refreshed */
	private boolean playlistExpandable;
	/**
	 * Set to true if the first track should be played once the service
	 * is connected
	 */
	private boolean autoPlayPending;

	/** True if we are holding data to retain between config changes */
	private boolean retainingInstance;

	/** Recycler view to display the songs */
	protected RecyclerView recyclerView;

	/** Layout manager the recycler view is using */
	protected LinearLayoutManager layoutManager;

	/** Refresh item on the menu */
	private MenuItem refreshMenuItem;
	/**
	 * True if a progress action has been requested when the refresh action
	 * hasn't been initialized
	 */
	private boolean refreshInProgress;
	/**
	 * Can be set to true to show the refresh action at the next opportunity.
	 */
	private boolean needRefreshAction;

	/** Resource used to get the station name for sharing */
	int listeningIconRes = -1;

	/** the request code that is waiting for permission */
	private int pendingRequestCode = -1;
	/** the index of the track that is waiting for permission */
	private int pendingItemIndex = -1;

	/** Indication to show the track info dialog */
	boolean showingTrackInfo;

	/**
	 * The list shown on screen and the list sent to the audio service. It is built in onCreate or
	 * replaced by PlaylistManagerReceiver, and may be null until a load or expand finishes, which
	 * is why almost every use checks it first.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheDialogState;

	/**
	 * Looked up lazily only by resetSeekBar and nulled in onStop. Other code treats a null seek
	 * bar as having no seek bar, and updates only the time text.
	 */
	private SeekBar seekBar;
	/** Current time, left part of time field */
	private TextView currentTimeView;
	/** Title text, just after the playback controls */
	private TextView trackTitleView;

	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;
	/**
	 * Found and given this activity as its click listener in onCreate, and tinted in
	 * applyToolbarColors like the play and pause buttons.
	 */
	private ImageButton stopButton;

	/** String to display in the title field */
	private String statusText;

	/** Player type read from the podcast preferences */
	private PlayerType playerMode = PlayerType.STREAM;

	/** Toast we display status messages in */
	private Toast toast = null;

	/**
	 * Tint for the controls and text. It keeps this initial value until applyToolbarColors gets a
	 * color from the toolbar theme or from the swatch callback.
	 */
	private int statusColor = 0xdfffffff;

	/**
	 * Set in applyToolbarColors: first to statusColor, then to the theme's accent color when the
	 * toolbar theme attribute resolves.
	 */
	private int barColor = 0xdfffffff;

	/**
	 * True if the activity should show a control to let the user set a ringtone
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * True if the activity should show a control to let the user set a
	 * notification sound
	 */
	private boolean notificationEnabled = false;

	/** True if the activity should show a control to let the user set an alarm */
	private boolean alarmEnabled = false;

	/** True if the activity should show a control menu item to let user share */
	private boolean shareEnabled = true;

	/** True if the activity should show the Share action */
	private boolean showShareAction = true;


	/** True if the Audio Service is bound to this activity */
	private boolean serviceBound = false;

	/** True if we're in process of binding to Audio Service, but not bound yet */
	private boolean serviceBinding = false;

	/** Indicates if the time indicator is on during a blink cycle */
	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread. Background
	 * task callbacks post through it so that dialog and view changes run on the UI thread.
	 */
	private final Handler handler = new Handler();


	/** Connection to control the AudioService */
	private ServiceConnection serviceConnection =
			new ServiceConnection()
			{
				// Runs when the audio service binding completes. It records the service, refreshes
				// the display, reconciles playlists and then starts any playback that was
				// requested before the service was available.
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The service comes from a reference held by the binder. The steps below check
					// audioService for null before using it.
					ServiceBinder binder = (ServiceBinder) service;
					audioService = (AudioService) binder.serviceRef.get();
					serviceBound = true;

					// update display for current state
					updateProgress();

					// If there's an item already playing but we're paused, be sure the
					// blink is on.
					if (audioService != null && isPlaylistActive()) {
						// A paused track on this playlist shows a blinking time, which is the same
						// behaviour AudioServiceReceiver gives on a Paused broadcast.
						if (audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
							startTimeBlink(Radio111242.this);
						}
					}

					// We are connected to the audioService.  If there's a playlist
					// and the service has no playlist or an empty one,
					// set the audioService playlist.
					if (playlist != null && audioService != null) {
						// There are three outcomes. If the service has no playlist or an empty
						// one, it takes this one. If the service's playlist matches, this activity
						// adopts the service's object so that indices and state are shared.
						// Otherwise the service keeps the other playlist it is playing.
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (audioServicePlaylist == null
								|| audioServicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3; // Radio only
							audioService.setAutoPlay(false);
						} else if (playlist.matches(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.playerType = 3; // Radio only
							audioService.setAutoPlay(false);
							AudioListAdapter listAdapter =
									(AudioListAdapter) recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(audioServicePlaylist);
							}
						}

						// Play a track that was requested before the service was connected
						boolean canAutoPlay = audioService.isStopped()
								|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
						// A track index from the launching intent takes priority over the default
						// of playing track 0. Both requests are cleared afterwards, so refreshList
						// will not replay them.
						if (autoPlayTrack >= 0) {
							if (canAutoPlay) {
								playTrack(autoPlayTrack);
							}
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							if (canAutoPlay) {
								playTrack(0);
							}
							autoPlayPending = false;
						}
					}
				}

				// Only the bound flag is cleared; audioService keeps its last reference until
				// onDestroy.
				@Override
				public final void onServiceDisconnected( ComponentName arg0 )
				{
					serviceBound = false;
				}
			};

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection()
			{

				// Records the cache service, then merges audio_cache.dat into it before selecting
				// this activity's own cache file, Radio111242_cache.dat.
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioCacheService = (AudioCacheService) binder.serviceRef.get();
					cacheServiceBound = true;

					audioCacheService.mergeCacheFile("audio_cache.dat");
					audioCacheService.selectCache("Radio111242_cache.dat");
				}

				@Override
				public final void onServiceDisconnected( ComponentName name )
				{
					// Clears the bound flag so the cache state is no longer treated as bound.
					cacheServiceBound = false;
					cacheDialogState = null;
				}
			};

	/** True if Audio Cache Service is bound */
	private boolean cacheServiceBound;

	/** Time indicator blinker timer */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				// Each tick applies the current timeBlinkOn value and then flips it, so the time
				// view alternates between visible and invisible. Nothing happens before the time
				// view has been looked up.
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility((timeBlinkOn) ?
								View.VISIBLE : View.INVISIBLE);
						timeBlinkOn = !timeBlinkOn;
					}
				}
			}
	);

	/** Seek bar progress updater */
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service position while it is playing and reposts itself every 1000 ms on the
		// seek bar, or on the time view when there is no seek bar. Rescheduling stops as soon as
		// the service reports it is not playing.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playingPos = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, and the time text shows
					// "0:00" in that case.
					if (playingPos != -1) {
						seekBar.setProgress(playingPos);
						setCurrentTimeText(TimeFormatter.format(playingPos));
					} else {
						seekBar.setProgress(playingPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000);
					}
				} else { // no seek bar
					int playingPos = audioService.getCurrentPosition();
					if (playingPos != -1) {
						setCurrentTimeText(TimeFormatter.format(playingPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text "title (artist, album, year) url" wrapped in R.string.listening_to.
	 * Example: title "Song", artist "Band", year "1999", no album and url "u" give "Song (Band,
	 * 1999) u" before wrapping. Without a title only the url is used; a null item or empty text
	 * gives an empty string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parts present inside the parentheses are joined with ", ". For example,
				// title "Song" with album "Hits" and no artist or year gives "Song (Hits)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", ";
							title += album;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else if (haveAlbum) { // && !hasArtist
						title += album;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else { // && haveYear
						title += year;
					}

					title += ")";
				}
				text = title;

				// The uri is only appended when the item says it can be shared, and it is
				// separated from the title by a single space.
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String itemUrl = audioItem.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		// The assembled text fills the listening_to format string. Callers treat an empty result
		// as the cue to fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers as the
	 * context menu groups. The code and position are stored first so onRequestPermissionsResult
	 * knows which item to set once storage permission is answered.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if ( ContextCompat.checkSelfPermission( this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
			switch ( requestCode ) {
				case 1:
					setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone( position, RingtoneManager.TYPE_ALARM );
					break;
			}
			// Permission was already granted and the sound was set immediately, so there is
			// nothing left pending.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else if ( ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
			String message = getString( R.string.file_save_permission_request );
			showPermissionDialog( message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog, int which ) {
							switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pending code is passed as the request code, so
									// onRequestPermissionsResult will route the answer to the same
									// sound type.
									ActivityCompat.requestPermissions( Radio111242.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode );
									// pendingRequestCode,pendingItemIndex are left alone
									break;
								// Choosing the negative button drops the pending request, so no
								// later permission result can act on a stale position.
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					} );
		} else {
			ActivityCompat.requestPermissions( this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode );
			// pendingRequestCode,pendingItemIndex are left alone
		}
	}

	/**
	 * Starts the playlist manager service with a LOAD action, the playlist file name and a maximum
	 * age. onCreate passes 0 when a track info dialog is being restored, and 86400000 ms (24
	 * hours) otherwise. PlaylistManagerReceiver handles the outcome, and on PLAYLIST_NOT_LOADED it
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent loadIntent = new Intent
				( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.action.LOAD",
						null, this, Radio111242_PlaylistManager.class );
		loadIntent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111242_playlist.json" );
		loadIntent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );
		startService( loadIntent );
	}

	/**
	 * Called when a track info fetch finishes. The pending task and item are cleared first, so
	 * cancelling the progress dialog afterwards cannot cancel a task that has already finished.
	 * The dialog work is posted to the handler because the caller may be on a background thread.
	 */
	void showTrackInfo( final AudioItem audioItem,
			final ListenerStats stats )
	{
		pendingTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post
					(
							new Runnable()
							{
								@Override
								public final void run()
								{
									// The progress dialog is removed before the info dialog is
									// shown, and the scroll offset is reset so the new track's
									// description starts at the top.
									removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
									applyTrackInfo( Radio111242.this, audioItem, stats );
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( TRACK_INFO_DIALOG );
									isNewTrackHtml( audioItem.uri );
								}
							}
					);
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
	 * object. It then persists the enum name under PLAYLIST_MODE, where getPlaylistMode reads it
	 * back with valueOf. Menu actions pass a null status, so they change the mode without a toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String status )
	{
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = null;
		if ( audioService != null ) {
			audioPlaylist = audioService.getPlaylist();
		}
		if ( audioPlaylist != null ) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( PLAYLIST_MODE, shuffleMode.name() );
				prefsEditor.commit();
			}
		}
		if ( status != null && status.length() > 0 ) {
			showToast( status );
		}
	}

	/**
	 * Unlike shuffle, the service's repeat mode is changed through setRepeatMode rather than a
	 * field. PlaylistManagerReceiver resets every loaded or expanded playlist to OFF whatever
	 * value is saved here.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String status )
	{
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( REPEAT_MODE, repeatMode.name() );
				prefsEditor.commit();
			}
		}
		if ( status != null && status.length() > 0 ) {
			showToast( status );
		}
	}

	/**
	 * Applies the specified stats and audio item to the track info text fields
	 *
	 * @param activity  Context object
	 * @param audioItem AudioItem to display track info for
	 * @param stats     Statistics of the current listeners
	 */
	private static void applyTrackInfo( Radio111242 activity,
			AudioItem audioItem,
			ListenerStats stats )
	{
		// Comparing against ListenerStats.empty() by identity means the empty stats that
		// onPrepareDialog passes for a previously failed url count as having no stats, so only the
		// title is set.
		String trackDescription = "";
		if ( stats != null && stats != ListenerStats.empty() ) {
			// We have stats on the listeners
			final String nl = System.getProperty( "line.separator" );

			String title = "";
			// When the server reports a song title, it is placed under the item title after a
			// blank line. For example, "Jazz FM" and "Blue" give "Jazz FM", an empty line, then
			// "Blue", using the platform line separator.
			if ( stats.getSongTitle().length() > 0 ) {
				title = audioItem.title + nl + nl
						+ stats.getSongTitle();
			} else {
				title = audioItem.title;
			}
			activity.trackInfoTitle = title;

			// A nonzero streamStatus picks the online string; zero picks the offline string.
			String online = activity.getString(
					( stats.streamStatus != 0 )
							? R.string.metadata_status_online
							: R.string.metadata_status_offline );
			int currentListeners = stats.currentListeners;
			int uniqueListeners = stats.uniqueListeners;
			int peakListeners = stats.peakListeners;
			int maxListeners = stats.maxListeners;
			int bitrate = stats.bitrate;

			// Builds five lines: the online status, current and unique listeners, peak listeners,
			// max listeners and bitrate, each from a format string resource.
			trackDescription = online + nl +
					activity.getString( R.string.metadata_current_listeners,
							currentListeners, uniqueListeners ) +
					nl +
					activity.getString( R.string.metadata_peak_listeners, peakListeners ) +
					nl +
					activity.getString( R.string.metadata_max_listeners, maxListeners ) +
					nl + activity.getString( R.string.metadata_bitrate, bitrate );
		} else {
			activity.trackInfoTitle = audioItem.title;
		}
		activity.trackInfoShoutcast = trackDescription;

		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for every track shown through this method.
		String trackArtist = "";
		activity.trackInfoArtist = trackArtist;
		String trackAlbum = "";
		activity.trackInfoAlbum = trackAlbum;
		String trackYear = "";
		activity.trackInfoYear = trackYear;

		String trackText = audioItem.description;
		activity.trackInfoDescription = trackText;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog, which trigger neither button.
	 */
	private void showPermissionDialog( String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when playback has started and the service is playing this
	 * playlist; in every other case the play button is shown. Both buttons are looked up lazily in
	 * case onCreate ran before the controls were inflated.
	 */
	private void updatePlayPauseButtons( boolean started )
	{
		final boolean useThis = started && isPlaylistActive();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(
					R.id.play );
		}
		if ( playButton != null ) {
			if ( useThis ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)
					findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( useThis ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * True only when the cache service is bound, the file name is non-empty and a file exists at
	 * the path the cache service resolves for it.
	 */
	private static boolean isCachedFile( Radio111242 activity,
			String file )
	{
		return ( activity.audioCacheService != null )
				&& ( file != null && file.length() > 0 )
				&& new File( activity.audioCacheService.getPath( file ) )
				.exists();
	}

	/**
	 * Verify if the specified url is not the last one that failed
	 *
	 * @param html url to check
	 * @return true if it differs from the last failed one, false otherwise
	 */
	private boolean isNewTrackHtml( String html )
	{
		return ( html != null && !html.equals( lastBadHtml ) );
	}

	/**
	 * Used when the app may not change system settings. The positive button opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then resumes
	 * with the stored request code and position.
	 */
	private void setRingtoneWithPermission( int requestCode, int position ) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		String message = getString(
				R.string.write_settings_permission_request );
		showPermissionDialog( message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										android.provider.Settings.
												ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse(
										"package:com.fenvanix.wisconsinusa" ) );
								startActivityForResult(
										intent,
										50 );
								// pendingRequestCode,pendingItemIndex are left alone
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				} );
	}

	/**
	 * Syncs the passed playlist with the current main playlist
	 *
	 * @param activity Activity object
	 * @param playlist Playlist to sync
	 */
	private static void syncPlaylist( Radio111242 activity,
			Playlist playlist )
	{
		if ( activity.audioService == null || playlist == null ) {
			return;
		}
		Playlist audioServicePlaylist = activity.audioService.getPlaylist();
		if ( audioServicePlaylist != null ) {
			Playlist.ensureInitialized();
			// When the service already holds the activity's current playlist object, index
			// recovery is skipped and only the playback state is copied.
			if ( !audioServicePlaylist.equals( (Object) activity.playlist ) ) {
				if ( !audioServicePlaylist.matches( playlist ) ) {
					return;
				}
				// The service's index is kept if the item at that index is the service's current
				// item. Otherwise the current item is looked up in the new playlist, first by item
				// and then by uri. For example, a current item found at position 5 of the new list
				// sets index 5.
				int currentIndex = audioServicePlaylist.getCurrentIndex();
				if ( currentIndex == -1 ||
						!AudioItem.areSame(
								audioServicePlaylist.getItem( currentIndex )
								, activity.audioService.getCurrentItem() )
				) {
					AudioItem currentItem = activity.audioService.getCurrentItem();
					if ( currentItem != null ) {
						// Locate the matching item in the current playlist
						currentIndex = playlist.indexOf( currentItem );
						if ( currentIndex == -1 ) {
							// Check again but this time by url
							currentIndex = playlist.indexOfUri(
									currentItem.uri );
						}

					} else {
						currentIndex = -1;
					}
				}

				// Set the current index
				if ( playlist.isValidIndex( currentIndex ) ) {
					playlist.setCurrentIndex( currentIndex );
				}
			}
			playlist.playbackState =
					activity.audioService.getPlaybackState();
		}
		activity.audioService.setPlaylist( playlist );
		activity.audioService.playerType = 3; // Radio only
	}

	/**
	 * Displays a short message to the user in a toast
	 *
	 * @param message message to show the user
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A statusBarColor of -1 asks for the toolbar theme's primary color; if the theme attribute
	 * does not resolve, statusColor keeps its previous value. The controls and time text are then
	 * tinted with statusColor.
	 */
	private void applyToolbarColors(int statusBarColor)
	{
		// Populate defaults
		if (statusBarColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(
					this,
					R.attr.toolbar_theme );
			if (theme != 0) {
				statusBarColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeStyle(
								this,
								theme
						));
				statusColor = statusBarColor;
			}
		} else {
			statusColor = statusBarColor;
		}
		// barColor starts as statusColor and switches to the theme's accent color when the toolbar
		// theme resolves, with statusColor as the accent fallback.
		barColor = statusColor;

		int theme = ThemeUtils.resolveThemeAttr(
				this,
				R.attr.toolbar_theme );
		if ( theme != 0 ) {
			barColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemeStyle(
							this,
							theme
					),
					statusColor
			);
		}

		// Set the controls to the secondary color
		ImageView imageView = (ImageView)
				findViewById( R.id.play );
		if ( imageView != null ) {
			// SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
			imageView.setColorFilter(
					statusColor,
					PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView)
				findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter(
					statusColor,
					PorterDuff.Mode.SRC_IN );
		}

		// Set the text to the secondary color
		TextView textView = (TextView)
				findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor(
					statusColor );
		}
		textView = (TextView)
				findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor(
					statusColor );
		}

		imageView = (ImageView)
				findViewById( R.id.stop );
		if ( imageView != null ) {
			imageView.setColorFilter(
					statusColor,
					PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and a ringtone is only set on a phone. Any failed
	 * check shows a long toast instead. The actual work runs in SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		boolean fileAvailable = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState() );
		if ( fileAvailable ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( position ) ) {
					item = playlist.getItem(position);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getSoundTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					} else {
						// Only the ringtone type is refused on devices without telephony;
						// notification and alarm sounds can still be set there.
						if ( !isPhoneDevice() &&
								type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						} else {
							// The sound is set in a service because it can take some time.
							Intent intent = new Intent(this, SetRingtoneService.class);

							// audio item to use
							intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item );

							// sub folder to use, if any
							intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder );

							intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type );

							startService( intent );
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText( this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Looks the time view up lazily, so the updates from the progress updater and the receivers
	 * work even if they run before the view was first found.
	 */
	private void setCurrentTimeText( String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(
					R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	/**
	 * The current index is set on the playlist before the service receives it. Nothing is sent
	 * unless the adapter has an item at the index and the service is known. Binding only happens
	 * when not already bound, and onServiceConnected then refreshes the display.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		AudioListAdapter listAdapter = (AudioListAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;
		if ( listAdapter != null ) {
			item = (AudioItem) listAdapter.getItem( trackIndex );
		}
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 3; // Radio only
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass() );
			playIntent.putExtra(
					"com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
					trackIndex );
			startService( playIntent );
			// Clearing the cached title view makes updateProgress look up and set the title again,
			// because it only writes the title while trackTitleView is null.
			trackTitleView = null;
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService( playIntent, serviceConnection,
						Context.BIND_AUTO_CREATE );
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * Sets the status text to be displayed in the Now Playing area
	 *
	 * @param title String to set as the status
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(
					R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * Only the three RingtoneManager type constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Routes the transport buttons to service intents, or, when the service is not playing this
	 * playlist, to changes on the local playlist cursor.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null ) {
			return;
		}
		int viewId = view.getId();
		// Sends the playlist's current index, or 0 when there is no playlist, together with player
		// type 3.
		if ( viewId == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3; // Radio only
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra(
						"com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
						( playlist != null )
								? playlist.getCurrentIndex() : 0 );
				playIntent.putExtra(
						"com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
						3 /* radio only */ );
				startService( playIntent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( viewId == R.id.pause ) {
			if ( audioService != null ) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService( pauseIntent );
			}
		} else if ( viewId == R.id.stop ) {
			if ( audioService != null ) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService( stopIntent );
			}
		} else if ( viewId == R.id.prev ) {
			// If the service is playing this playlist, the move is done by the service; otherwise
			// only the local cursor moves and the list is redrawn to show it.
			if ( isPlaylistActive() ) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService( prevIntent ) ;
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		} else if ( viewId == R.id.next ) {
			if ( isPlaylistActive() ) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService( nextIntent ) ;
			} else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		} else if ( viewId == R.id.indicator_shuffle ) {
			// Any mode other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( viewId == R.id.indicator_repeat ) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
			// mode counts as OFF, so the first click turns on single-track repeat.
			Playlist.RepeatMode mode = ( playlist != null && playlist.repeatMode != null )
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( mode ) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The menu group selects the action and the item id carries the list position, as
	 * onCreateItemContextMenu adds them. Groups 1 to 3 are sound types, 4 is share, 6 is track
	 * info, 11 to 13 and 19 are cache actions, and 14 to 18 are playback. Unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int groupId = menuItem.getGroupId();
		int itemId = menuItem.getItemId();
		if ( itemId == -1 ) {
			return super.onContextItemSelected( menuItem );
		}

		boolean logEvent = false;
		switch ( groupId ) {
			case 6:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null ) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
					}
				}
				break;
			case 1:
				if ( ringtoneEnabled ) {
					// When system settings are already writable, the flow goes straight to the
					// storage permission step; otherwise the settings screen comes first.
					if ( canWriteSettings() ) {
						requestStoragePermissionAndSet( 1,
								itemId );
					} else {
						setRingtoneWithPermission(
								1,
								itemId );
					}
				}
				break;
			case 2:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestStoragePermissionAndSet( 2,
								itemId );
					} else {
						setRingtoneWithPermission(
								2,
								itemId );
					}
				}
				break;
			case 3:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestStoragePermissionAndSet( 3,
								itemId );
					} else {
						setRingtoneWithPermission(
								3,
								itemId );
					}
				}
				break;
			case 4:
				if ( shareEnabled ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( itemId );
						if ( audioItem != null ) {
							String string = describeTrack( audioItem );
							// An item with no title and no uri gives an empty description, so the
							// shared text falls back to the station name.
							if ( string.length() == 0 ) {
								string = getString(
										R.string.listening_to,
										StationUtils.getStationName(
												this,
												listeningIconRes ) );
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT, string );
						} else {
							Toast.makeText( this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream() ) {
						// Builds a PLAY intent for this item wrapped in a PendingIntent, which the
						// cache service receives with the download. It carries the playlist id,
						// the manager prefix, an optional title and a nested PendingIntent that
						// reloads the playlist. Each PendingIntent gets its own request code from
						// RequestCodes.next, so they are kept as two separate intents.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						// intent for the audio service, wrapped in a pending intent below
						Intent audioPlayIntent = new Intent(
								"com.fenvanix.wisconsinusa.audio.action.PLAY",
								null,
								this,
								AudioService.class );

						// request to play the chosen audio item
						audioPlayIntent.putExtra(
								"com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
								itemId );

						audioPlayIntent.putExtra(
								"com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
								3 );

						// id of the playlist
						if ( playlist != null ) {
							audioPlayIntent.putExtra(
									"com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
									playlist.id );
						}
						audioPlayIntent.putExtra(
								"com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111242_PlaylistManager.
										getPackagePrefix() );

						if ( title != null &&
								!title.isEmpty() ) {
							audioPlayIntent.putExtra(
									"com.fenvanix.wisconsinusa.extra.TITLE",
									title );
						}

						// Pending intent to load the playlist
						Intent loadPlaylistIntent = Radio111242_PlaylistManager.
								buildLoadIntent(
										this,
										"Radio111242_playlist.json" );
						PendingIntent loadPlaylistPendingIntent =
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										loadPlaylistIntent,
										0 );
						audioPlayIntent.putExtra(
								"com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistPendingIntent );

						// wrap the intent in a pending intent
						PendingIntent autoplayIntent = PendingIntent.getService(
								this,
								requestCode,
								audioPlayIntent,
								0 );
						if ( autoplayIntent != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.download(
										audioItem.uri,
										false,
										true,
										autoplayIntent
								);
							} else {
								// Download the file and play it when it's available.
								Intent intent = new Intent(
										"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.fenvanix.wisconsinusa.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.fenvanix.wisconsinusa.extra.AUTOPLAY",
										true );
								intent.putExtra(
										"com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT",
										autoplayIntent );
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText( this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
							// Returns before the event logging below, because nothing was started.
							return true;
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenvanix.wisconsinusa.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.fenvanix.wisconsinusa.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack( itemId );
				logEvent = true;
				break;
			case 16:
				// Pausing is only sent when the service is playing this playlist and the chosen
				// row is its current item, so a long press on another row cannot pause the station
				// that is playing.
				if ( audioService != null ) {
					boolean canPause = playlist != null
							&& playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemId );
					if ( canPause ) {
						audioService.playerType = 3; // Radio only
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass() );
						startService( pauseIntent );
					}
				}
				break;
			case 17:
				if ( audioService != null ) {
					boolean canStop = playlist != null
							&& playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemId );
					if ( canStop ) {
						audioService.playerType = 3; // Radio only
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass() );
						startService( stopIntent );
					}
				}
				break;
			case 18:
				// If the row is the current item, playback is stopped first; in both branches the
				// cached length for the uri is set to 0. The list is redrawn only when the cache
				// service was available or playback was stopped.
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemId ) ) {
						audioService.playerType = 3; // Radio only
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if ( audioCacheService != null ) {
							audioCacheService.setLength(
									playlist.getUri( itemId ),
									0 );
						}
						changed = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setLength( playlist.getUri(itemId),
								0 );
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteDownload( audioItem.uri );
						} else {
							Intent intent = new Intent(
									"com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenvanix.wisconsinusa.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Only play actions and started downloads set logEvent.
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as the RecyclerView value -1 for no position, are ignored.
		if ( position < 0 ) {
			return;
		}
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each option is added with its action as the group id and the row position as the item id,
	 * which onContextItemSelected reads back. The ringtone option also requires a phone device,
	 * matching the check in setAsRingtone.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0,
						R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && isPhoneDevice() ) {
				menu.add( 1, position, 0,
						R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled ) {
				menu.add( 2, position, 0,
						R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, position, 0,
						R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, position, 0,
						R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data)
	{
		// Request code 50 comes from setRingtoneWithPermission. If writing settings is now
		// allowed, the stored request resumes; otherwise it is dropped. The superclass is always
		// called afterwards.
		switch ( requestCode )
		{
			case 50:
				if ( canWriteSettings() ) {
					if ( pendingRequestCode != -1 &&
							pendingItemIndex != -1 ) {
						requestStoragePermissionAndSet( pendingRequestCode,
								pendingItemIndex );
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(
				requestCode,
				resultCode,
				data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls stub must be inflated before the play, pause and stop
		// buttons are looked up, and those buttons must exist before the color tinting at the end.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio111242_activity_title );

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.radio_controls );
			// NO_ID keeps the inflated layout's own root id instead of replacing it with the
			// stub's id.
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton)
					findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)
					findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById(
					R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}
		// The recycler view is used without a null check, so the content layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( listeningIconRes == -1 ) {
			listeningIconRes = StationUtils.getStationId( this );
		}

		boolean getTrackInfo = false;
		// A restored pendingItem means a track info fetch was running when the activity was
		// destroyed, so it counts as a track info request just like a visible dialog.
		if ( savedInstanceState != null ) {
			// read values from savedInstanceState
			getTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
			showingTrackInfo = getTrackInfo;
			lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );
			pendingItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );
			if ( pendingItem != null ) {
				getTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );

			statusText = savedInstanceState.getString( STATUS_TEXT );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			refreshInProgress =
					savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
			needRefreshAction =
					savedInstanceState.getBoolean( NEED_REFRESH_ACTION );

			playlistExpandable =
					savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
		}
		boolean started = false;
		Intent intent = getIntent();

		if ( intent != null ) {
			// The autoplay track index is only taken on a fresh start. A launch marked
			// fromNotification counts as already started and suppresses the default autoplay of
			// track 0.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra(
					"AutoPlayTrack",
					- 1 ) : - 1;
			started =
					intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = ( savedInstanceState == null  &&
				!started );

		// whenever the manager isn't working, either load the playlist
		// from a file or build it from resources
		if ( !Radio111242_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio111242_track_types,
					R.array.Radio111242_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist( ( ( showingTrackInfo || getTrackInfo ) ?
						0L : 86400000L ) );
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander( this );
				expander.path = "Radio111242/radio_playlist_482859_504518_111242";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Radio111242_track_files,
						R.array.Radio111242_track_titles,
						R.array.Radio111242_track_descriptions,
						R.array.Radio111242_track_types );
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// the playlist manager is working in the background
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio111242_track_types,
						R.array.Radio111242_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Radio111242_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}

		// allow adjust of music volume
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout linearLayout =
				(LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadAd(this, linearLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded from the default display once per creation.
			displayRotation = display.getRotation();
		}

		applyToolbarColors( -1 );
	}

	/**
	 * Managed dialogs are built once per id and then reused, so trackInfoView is kept for
	 * onPrepareDialog and onSaveInstanceState. Both the OK button and cancel clear
	 * showingTrackInfo, so a closed dialog is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id ) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info,
						null
				);
				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick( DialogInterface dialog, int which )
									{
										showingTrackInfo = false;
									}
								} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
			case GETTING_TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage(
						this.getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog aborts the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one. Nothing happens when no task is
				// pending.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								if ( pendingTask != null ) {
									pendingTask.cancel( true );
									pendingTask = null;
									pendingItem = null;
									removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
								}
							}
						} );
				return progressDialog;
		}
		return super.onCreateDialog( id );
	}

	/**
	 * The share item is forced to show as an action with its icon. The refresh item is kept only
	 * when needRefreshAction is true, and a progress request that arrived before the menu existed
	 * is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
				R.menu.radio_list_options_menu, menu );
		if ( showShareAction ) {
			MenuItem shareMenuItem = menu.findItem(
					R.id.share );
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareMenuItem.setIcon(
						R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(
					R.id.refresh );
			if ( refreshInProgress ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout linearLayout =
				(LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadAd(this, linearLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running track info task with interruption, so its callback does not try to
		// show dialogs on a destroyed activity.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu items that leave dispatched false, including both shuffle items and repeat items with
	 * no playlist, are also passed to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean dispatched = false;
		switch ( menuItem.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this,
						R.string.no_current_track,
						Toast.LENGTH_LONG ).show();
				dispatched = true;
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the expand replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				dispatched = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
						null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
						null );
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF,
							null );
					dispatched = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
							null );
					dispatched = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
							null );
					dispatched = true;
				}
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass() );
					startService( stopIntent );
				}
				dispatched = true;
				break;
			case R.id.share: {
				// The shared text is chosen in this order: the service's now-playing text plus a
				// shareable uri; then describeTrack for the playlist's current item; then the
				// station name.
				String string = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(
							R.string.no_track))) {
						string = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (string.length() > 0) {
							string += " ";
						}
						string += audioItem.uri;
					}
				} else if ( playlist != null &&
						playlist.getCurrentIndex() != -1 ) {
					AudioItem item = playlist.getCurrentItem();
					string = describeTrack( item );
				}
				if (string.length() == 0) {
					string = getString(
							R.string.listening_to,
							StationUtils.getStationName(
									this,
									listeningIconRes ) );
				}
				Intent intent = new Intent(
						android.content.Intent.ACTION_SEND );
				intent.setType("text/plain");
				intent.putExtra( android.content.Intent.EXTRA_TEXT,
						string );
				startActivity(intent);
				dispatched = true;
				break;
			}
			default:
				break;
		}
		if ( dispatched == false ) {
			if ( super.onOptionsItemSelected( menuItem ) ) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and playback state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the progress dialog it starts the fetch that matches the
	 * pending item; for the info dialog it fills and shows or hides each section from the stored
	 * fields.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			case GETTING_TRACK_INFO_PROGRESS_DIALOG:
				final AudioItem pendingAudioItem = pendingItem;
				if ( pendingAudioItem != null ) {

					// Query the track info for the pending item. The task's
					// callback removes the progress dialog and shows the
					// track info dialog when it's done.

					if ( pendingAudioItem.type.isLiveStream() ) {
						// A live stream whose url failed before skips the network fetch and shows
						// the info dialog straight away with empty stats.
						if ( isNewTrackHtml( pendingAudioItem.uri ) ) {
							// we haven't seen this one fail yet, so give it a try
							pendingItem = pendingAudioItem;
							MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
							{
								@Override
								public final void onResult( final ListenerStats stats )
								{
									// A failed fetch (null, after onError) shows nothing.
									if ( stats != null )
										showTrackInfo( pendingAudioItem, stats );
								}

								@Override
								public final void onError( String url, int errorCode )
								{
									pendingItem = null;
									pendingTask = null;
									if ( handler != null ) {
										handler.post( new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
												// Remembering the failed url lets a later request
												// for the same stream skip the metadata fetch.
												lastBadHtml = pendingAudioItem.uri;
											}
										});
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask( callback );
							// The task is stored before execute, so cancelling the progress dialog
							// can reach it while it runs.
							pendingTask = task;
							task.execute( new String[]{ pendingAudioItem.uri } );
						} else {
							// This url failed before, so show the track info
							// without listener stats.
							showTrackInfo( pendingAudioItem, ListenerStats.empty() );
						}
					} else { // not a live stream
						pendingItem = pendingAudioItem;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo( final TrackInfo info )
							{
								// The dialog shows the item's own title and description with the file's tags.
								new Radio111242_TrackInfoCallback( Radio111242.this, pendingAudioItem ).onTrackInfo( info );
							}

							// Not called: TrackInfoCallback reports no failure.
							public final void onFail()
							{
								pendingTask = null;
								pendingItem = null;
								if ( handler != null ) {
									handler.post( new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
										}
									});
								}
							}
						};
						// Asset items open a file descriptor from the app assets under the
						// playlist folder; any other item is fetched from its uri by
						// StreamInfoTask.
						if ( pendingAudioItem.isAsset() ) {
							AssetInfoTask task = new AssetInfoTask( callback );
							pendingTask = task;
							try {
								String fileName = pendingAudioItem.uri;
								String parent = ( playlist != null ) ? playlist.folder : null;
								// Example: audioFolder "tracks" and url "a.mp3" give
								// "tracks/a.mp3"; a null or empty folder uses the url as is.
								// playlist can be null here if the dialog is restored early.
								String folderName = ( parent != null && !"".equals( parent ) )
										? parent + "/" + fileName
										: fileName;
								AssetFileDescriptor fd = getAssets().openFd( folderName );
								task.execute( new AssetFileDescriptor[]{ fd } );
							} catch( IOException e ) {
								// If the asset cannot be opened, the pending state is cleared and
								// the progress dialog is removed through the handler.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if ( handler != null ) {
									handler.post( new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask( callback );
							pendingTask = task;
							task.execute( new String[]{ pendingAudioItem.uri } );
						}
					}
				} else {
					// No pending item means there is nothing to fetch, so the progress dialog is
					// removed and an error toast is shown.
					Handler handler = this.handler;
					if (handler != null) {
						handler.post( new Runnable()
						{
							@Override
							public final void run() {
								removeDialog( GETTING_TRACK_INFO_PROGRESS_DIALOG );
								Toast.makeText( Radio111242.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
							}
						} );
					}
				}
				break;
			case TRACK_INFO_DIALOG:
				// The content is filled only while showingTrackInfo is set and the content view
				// exists. The five sections below follow the same rule: heading, line and text are
				// visible for a non-empty value and gone otherwise.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView infoTextView = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if ( infoTextView != null ) {
						String title = ( trackInfoTitle != null &&
								trackInfoTitle.length() > 0 )
								? trackInfoTitle
								: getString( R.string.track_has_no_title );
						infoTextView.setText( title );
					}

					View section = trackInfoView.findViewById( R.id.artist_heading );
					View row = trackInfoView.findViewById( R.id.artist_line );
					TextView textView = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					if ( trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if ( section != null ) {
							section.setVisibility( View.VISIBLE );
						}
						if ( row != null ) {
							row.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackInfoArtist  );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( section != null ) {
							section.setVisibility( View.GONE );
						}
						if ( row != null ) {
							row.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					section = trackInfoView.findViewById( R.id.album_heading );
					row = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById(
							R.id.album_text );
					if ( trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0 ) {
						if ( section != null ) {
							section.setVisibility( View.VISIBLE );
						}
						if ( row != null ) {
							row.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( section != null ) {
							section.setVisibility( View.GONE );
						}
						if ( row != null ) {
							row.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					section = trackInfoView.findViewById( R.id.year_heading );
					row = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById(
							R.id.year_text );
					if ( trackInfoYear != null &&
							trackInfoYear.length() > 0 ) {
						if ( section != null ) {
							section.setVisibility( View.VISIBLE );
						}
						if ( row != null ) {
							row.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( section != null ) {
							section.setVisibility( View.GONE );
						}
						if ( row != null ) {
							row.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					section = trackInfoView.findViewById( R.id.shoutcast_heading );
					row = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if ( trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0 ) {
						if ( section != null ) {
							section.setVisibility( View.VISIBLE );
						}
						if ( row != null ) {
							row.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( section != null ) {
							section.setVisibility( View.GONE );
						}
						if ( row != null ) {
							row.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}


					section = trackInfoView.findViewById( R.id.description_heading );
					row = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if ( trackInfoDescription != null &&
							trackInfoDescription.length() > 0 ) {
						if ( section != null ) {
							section.setVisibility( View.VISIBLE );
						}
						if ( row != null ) {
							row.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								// The scroll is posted so it runs after the text change has been
								// laid out; scrolling earlier would use the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					} else {
						if ( section != null ) {
							section.setVisibility( View.GONE );
						}
						if ( row != null ) {
							row.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the requests made in requestStoragePermissionAndSet, and on a grant the
	 * sound is set for the stored position. The pending values are cleared afterwards for every
	 * code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
			String[] permissions,
			int[] grantResults )
	{
		boolean handled = false;
		switch ( requestCode ) {
			case 1:
				handled = true;
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingItemIndex,
							RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				handled = true;
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingItemIndex,
							RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				handled = true;
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingItemIndex,
							RingtoneManager.TYPE_ALARM );
				}
				break;
		}
		if ( handled == false ) {
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults );
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist, the manager's saved status decides the next step: EXPANDED
		// starts a new expand, and SAVED reloads the file with a 24-hour max age.
		super.onRestart();
		if ( playlistExpandable ) { // playlist was checked earlier
			AdHelper.refresh();
			PlaylistStatus status = Radio111242_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// A pending item is saved so onCreate can treat the fetch as still requested after
		// recreation.
		AudioItem audioItem = pendingItem;
		if ( audioItem != null ) {
			savedInstanceState.putParcelable( GETTING_TRACK_INFO, audioItem );
		}
		savedInstanceState.putString( LAST_BAD_HTML, lastBadHtml );
		savedInstanceState.putBoolean(
				SHOWING_TRACK_INFO,
				showingTrackInfo );

		// The scroll offset is only read from the live dialog while it is showing; otherwise the
		// key is not written and onCreate reads the default 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		savedInstanceState.putString( TRACK_INFO_TITLE, trackInfoTitle );
		savedInstanceState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
		savedInstanceState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
		savedInstanceState.putString( TRACK_INFO_YEAR, trackInfoYear );
		savedInstanceState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		savedInstanceState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );

		savedInstanceState.putBoolean( START_PROGRESS_WHEN_ACTION_READY,
				refreshInProgress );
		savedInstanceState.putBoolean( NEED_REFRESH_ACTION,
				needRefreshAction );
		savedInstanceState.putBoolean( PLAYLIST_IS_EXPANDABLE,
				playlistExpandable );
		savedInstanceState.putString( STATUS_TEXT, statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the player type preference on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is still waiting for
		// onServiceConnected.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.fenvanix.wisconsinusa.audio.action.START",
					null,
					this,
					AudioService.class );
			intent.putExtra(
					"com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
					3 /* radio only */
			);
			bindService(
					intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE );
		}
		// create the broadcast receiver if it doesn't exist
		if ( audioServiceReceiver == null ) { // set a receiver for audio commands
			// Listens for state, now-playing text, position, track change and error broadcasts
			// from the audio service.
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.broadcast.ERROR"
			);
			filter.addCategory(
					Intent.CATEGORY_DEFAULT
			);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter
				);
			}
		}
		// create the ringtone receiver if it doesn't exist
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.SetRingtoneService.ERROR"
			);
			filter.addCategory(
					Intent.CATEGORY_DEFAULT
			);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter
				);
			}
		}
		if ( playlistManagerReceiver == null ) {
			// Listens for the loaded, not-loaded, saved, expanded and error broadcasts that come
			// from this activity's playlist manager.
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			filter.addAction(
					"com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.ERROR"
			);
			filter.addCategory(
					Intent.CATEGORY_DEFAULT
			);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter
				);
			}
		}
		// Refreshes the display in case the service was already bound and playing this playlist.
		updateProgress();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist when we stop
		if (playlistExpandable) {
			if (!Radio111242_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// A bind that is still in progress is unbound as well, so it does not outlive the
		// activity's visible period.
		if ( serviceBound || serviceBinding ) {
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// disconnect the receivers
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		trackTitleView = null;

		// clean up class members
		seekBar = null;

		// Clears the refresh progress and stops the blink, leaving the time visible for the next
		// start.
		hideRefreshProgress();
		stopTimeBlink( this );
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
		// A color of -1 means no swatch, so the controls background stays as it is. The colors are
		// always reapplied, and a primaryDarkColor of -1 falls back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout linearLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main );
	}

	/**
	 * Private audio broadcast receiver for this activity
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist. The state
		 * extra must be an exact PlaybackState constant name, because it is converted with
		 * valueOf.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( !isPlaylistActive() ) { // ignore changes when the service
				// isn't playing this playlist
				return;
			}
			if ( "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".
					equals(action) ) {
				// change in playback state
				String state = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.STATE"
				);
				intent.getIntExtra(
						"com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
						0
				);
				switch ( AudioService.PlaybackState.valueOf(state)) {
					// Preparing sets the title from the service, shows pause and resets the time
					// to "0:00" without blinking.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(
									audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons(
								true );
						stopTimeBlink(
								Radio111242.this );
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and shows play. It blanks the title unless the
					// title is the no_track placeholder.
					case Stopped:
						resetSeekBar( Radio111242.this );
						updatePlayPauseButtons(
								false );
						stopTimeBlink( Radio111242.this );
						if ( statusText != null &&
								!statusText.equals(
										getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					case Playing:
						updateProgress();
						updatePlayPauseButtons(
								true  );
						stopTimeBlink(
								Radio111242.this );
						break;
					case Paused:
						updatePlayPauseButtons(
								false );
						startTimeBlink( Radio111242.this );
						break;
					default:
						break;
				}
				// Every state change redraws the list, so the row icons follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".
					equals( action ) ) {
				// notification of change in playback position
				if ( seekBar != null ) {
					int position = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION",
							0 );

					// update the ui
					seekBar.setProgress( position );
					setCurrentTimeText(
							TimeFormatter.format( position ) );
				} else { // no seek bar
					int position = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION",
							0 );

					// update the ui
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			} else if ( "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals( action ) ) {
				String title = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT"
				);
				// An empty text becomes the no_track placeholder. While the service is stopped,
				// any other text blanks the title unless the title currently shows the
				// placeholder.
				if ( title == null || title.length() == 0 ) {
					title = getString( R.string.no_track );
				} else if ( audioService != null &&
						audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped ) {
					if ( statusText != null &&
							!statusText.equals(
									getString( R.string.no_track ) ) ) {
						title = "";
					}
				}
				setTrackTitle( title );
			} else if ( "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".
					equals( action ) ) {
			} else if ( "com.fenvanix.wisconsinusa.broadcast.ERROR".
					equals( action ) ) {
				String message = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE"
				);
				// An error message replaces the title text.
				if ( message != null ) {
					setTrackTitle( message );
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's shared playlist,
	 * force repeat OFF, apply the saved shuffle mode, sync with the service and redraw. Only
	 * LOADED saves again, because the expand request already asks the manager to save after
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playerReady compares the service's playlist with the playlist shown before the
				// swap. The new playlist is pushed to the service only if the service had none or
				// was playing the old one.
				boolean playerReady = ( audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches( playlist ) ) );
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio111242_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist( Radio111242.this, playlist );
					refreshList();
					savePlaylist();
					if ( playerReady  ) {
						// playlist's been rebuilt
						audioService.setPlaylist( playlist );
						audioService.playerType = 3; // Radio only
					}
					updateProgress();
					if ( audioService != null &&
							isPlaylistActive() &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused ) {
						startTimeBlink(
								Radio111242.this );
					}
				}
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// A failed load falls back to building the playlist by expansion.
				expandPlaylist();
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean playerReady = ( audioService != null &&
							( audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches( playlist ) ) );
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio111242_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist( Radio111242.this, playlist );
					refreshList();
					if ( playerReady  ) {
						// playlist's been rebuilt
						audioService.setPlaylist( playlist );
						audioService.playerType = 3; // Radio only
					}
				}
				hideRefreshProgress();
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusText = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS" );
				if ( statusText != null ) {
					// The status extra must be an exact PlaylistStatus constant name. Only an
					// expand error needs the refresh progress hidden.
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch ( status ) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for the set ringtone service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".
					equals( action ) ) {

			} else if ( "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".
					equals( action ) ) {
			}
		}
	}

	/**
	 * Receiver for the audio cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on storage and with the current
	 * playback state. It returns whether anything changed, so onPostExecute can redraw the list.
	 * The activity field must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Radio111242 activity;

		@Override
		protected final Object doInBackground( Object[] items ) {
			boolean changed = false;

			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				// When storage is unavailable, every cached file counts as missing and its entry
				// is purged below.
				boolean cacheAllowed =
						CacheConditions.isStorageAvailable();
				boolean autoDownload =
						CacheConditions.canDownload();

				if (activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in as the
					// playing item, so no row matches it.
					boolean playingNow = activity.playlist.matches(
							activity.audioService.getPlaylist() );

					// Get the currently playing audio item
					AudioItem playingItem = ( playingNow )
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					for ( int i = 0; i < count && isCancelled() == false; ++i ) {
						// get this audio item
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							// see if this item is playing now
							boolean sameItem = audioItem.isSameAs(playingItem);

							// first check the cache
							if ( activity.audioCacheService.contains( url ) ) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(url);

								// A permanently cached entry whose file is missing goes back to
								// the temporary cache. A temporary entry that was DOWNLOADED
								// either moves to the permanent cache when its file exists, or is
								// reset to NONE.
								if ( cacheItem.cached ) {
									boolean purge = true;
									if ( cacheAllowed ) { // make sure file is available
										if ( isCachedFile( activity, cacheItem.fileName ) ) {
											purge = false;
										}
									}

									// The file isn't available, so move the entry
									// to the temporary cache.
									if ( purge ) {
										activity.audioCacheService.setDownloaded(
												url, false );
										changed = true;
									}
								} else {
									if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED ) {
										boolean purge = true;
										if ( cacheAllowed ) {
											if ( isCachedFile( activity, cacheItem.fileName ) ) {
												purge = false;
											}
										}
										if ( purge ) {
											activity.audioCacheService.setState(
													url,
													CacheItem.CacheState.NONE );
										} else {
											// Move the file to the permanent cache.
											activity.audioCacheService.setDownloaded(
													url, true );
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries start downloading only when downloading is
								// allowed; live streams are never queued. PLAYING or STREAMING
								// marks on rows that are not playing now are turned into STOPPED.
								if ( autoDownload &&
										state == CacheItem.CacheState.QUEUED ) {
									// Auto-downloading is allowed, so put any
									// queued items into the download queue.
									if ( audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream() ) {
										activity.audioCacheService.download(
												audioItem.uri );
									}
								} else if ( ( state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING ) &&
										( !playingNow || !sameItem ) ) {
									// The cache item is marked as playing but it's
									// not the item playing now, so the state is
									// out of date.
									activity.audioCacheService.setState(
											url,
											CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// Set the state of the item playing now
							// according to the play state.
							if ( playingNow  && sameItem ) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if ( activity.audioService.isStreaming() ) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setState(url, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(
											url,
											CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, because there is no playing row
					// to reconcile.
					int count = activity.playlist.size();
					for ( int i = 0;
						  i < count && !isCancelled();
						  ++i ) {
						// get this audio item
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String url = audioItem.uri;
							if ( activity.audioCacheService.contains( url ) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem( url );
								if ( cacheItem.cached ) {
									boolean purge = true;
									if ( cacheAllowed ) { // make sure file is available
										if ( isCachedFile( activity, cacheItem.fileName ) ) {
											purge = false;
										}
									}
									if ( purge ) {
										// The file is not in the cache, so move
										// the entry to the temporary cache.
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									if ( cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED ) {
										boolean move = false;
										if ( cacheAllowed ) { // make sure file is available
											if ( isCachedFile( activity, cacheItem.fileName ) ) {
												move = true;
											}
										}
										if ( move ) {// if ok to cache, move from temp to permanent
											activity.audioCacheService.setDownloaded( url, true );
										} else {
											activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf( changed );
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			Boolean cacheChanged = (Boolean) result;
			// A cancelled task leaves the list as it is, even if it changed entries.
			if ( isCancelled() == false ) {
				if ( cacheChanged.booleanValue() &&
						activity.recyclerView != null ) {
					// Tell the list adapter to refresh
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Stops blinking the time indicator and leaves it visible
	 */
	private static void stopTimeBlink( Radio111242 activity )
	{
		// The time is left visible, so stopping in the middle of a blink does not leave it hidden.
		// Nothing happens until the time view has been looked up.
		if ( activity.blinkTimer != null &&
				activity.currentTimeView != null ) {
			activity.blinkTimer.stop();
			activity.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Starts blinking the time indicator
	 */
	private static void startTimeBlink( Radio111242 activity )
	{
		if ( activity.blinkTimer != null ) {
			activity.blinkTimer.start();
		}
	}

	private static void resetSeekBar( Radio111242 activity )
	{
		// The seek bar is looked up lazily here, the only place it is found.
		if ( activity.seekBar == null ) {
			activity.seekBar = (SeekBar) activity.findViewById(
					R.id.seekbar );
		}
		if ( activity.seekBar != null ) {
			activity.seekBar.setProgress( 0 );
		}
		activity.setCurrentTimeText( "0:00" );
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * Falls back in this order: the saved preference, this playlist's mode, the service's mode,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null ) {
			String name = settings.getString( PLAYLIST_MODE, null );
			if ( name != null ) {
				mode = Playlist.ShuffleMode.valueOf( name );
			}
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState()
	{
		int listIndex = 0;
		if ( layoutManager != null ) {
			// Stores the first fully visible row, or 0 when none is fully visible. These values go
			// to the activity's own getPreferences file, not the PREFS_NAME file, and refreshList
			// reads the row back.
			listIndex = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}

			// Edit preferences
			SharedPreferences settings = getPreferences( 0 );
			if ( settings != null ) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if ( prefsEditor != null ) {
					prefsEditor.putInt( LIST_INDEX, listIndex );
					if ( playlist != null ) {
						prefsEditor.putString( PLAYER_STATE,
								playlist.playbackState.name() );
						prefsEditor.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * @return True if the audio service is using this activity's playlist
	 */
	private boolean isPlaylistActive() {
		// True only when the service is known, a playlist exists and the two playlists match.
		Playlist playbackPlaylist =
				( audioService != null ) ? audioService.getPlaylist() : null;
		return ( audioService != null &&
				playlist != null &&
				playlist.matches( playbackPlaylist ) );
	}

	/**
	 * @return True if the app may change system settings, always true
	 * below API 23
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if ( Build.VERSION.SDK_INT >= 23 ) {
			can = Settings.System.canWrite( this );
		}
		return can;
	}

	/**
	 * Set in onCreate from the default display's rotation; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * @return false only if the telephony manager reports no phone type
	 */
	private boolean isPhoneDevice()
	{
		boolean available = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				available = false;
			}
		}
		return available;
	}

	/**
	 * Track index from the launching intent. It is consumed by onServiceConnected or refreshList,
	 * whichever first has both the service and the playlist, and reset to -1 afterwards.
	 */
	private int autoPlayTrack  = -1;

	/**
	 * Tells the Refresh menu action to show a progress symbol.
	 */
	private void showRefreshProgress()
	{
		// If the menu item does not exist yet, refreshInProgress is set so onCreateOptionsMenu
		// shows the progress once the menu is built.
		boolean set = false;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(
					refreshMenuItem );
			set = true;
		}
		refreshInProgress = !set;
	}

	/**
	 * Tells the Refresh menu action to stop showing a progress symbol.
	 */
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(
					refreshMenuItem );
		}
		refreshInProgress = false;
	}

	/**
	 * Updates the ui with the progress and turns the play button to a pause
	 * button if the player is playing. And vice versa.
	 */
	private void updateProgress() {
		// Runs only while the service plays this playlist. It reposts progressUpdater after 1000
		// ms while playing, and sets the play or pause buttons from the service state.
		if ( audioService != null  && isPlaylistActive() ) {
			if (audioService.hasCurrentTrack()) {
				if ( trackTitleView == null ) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int playingPos = audioService.getCurrentPosition();
				setCurrentTimeText( ( playingPos != -1 )
								? TimeFormatter.format( playingPos )    : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(
					audioService.isPlaying() );
		}
	}

	/**
	 * Saves a copy of the playlist to persistent storage
	 */
	private void savePlaylist()
	{
		// The playlist goes through the manager's static shared slot; it is placed there before
		// the SAVE service starts, so the manager can read it.
		Intent intent = new Intent( "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.action.SAVE", null,
				this, Radio111242_PlaylistManager.class );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111242_playlist.json" );
		Radio111242_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Places a fresh expander-built playlist in the manager's shared slot and starts the EXPAND
	 * action with the resource array ids and file name. Saving after expanding is requested, and
	 * the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Start the service to expand the playlist
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio111242_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander( this );
		expander.path = "Radio111242/radio_playlist_482859_504518_111242";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio111242_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111242_track_files );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111242_track_titles );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111242_track_descriptions );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111242_track_types );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111242_playlist.json" );
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService( intent );
		showRefreshProgress();
	}

	/**
	 * Make the current playlist is being used by the recycler view
	 */
	private void refreshList()
	{
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// scrolls back to the saved row. Pending autoplay is applied with the same
		// stopped-or-paused-elsewhere rule as onServiceConnected. Without a service the flags are
		// kept for onServiceConnected to use.
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			AudioListAdapter listAdapter = new AudioListAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_radio111242 );
			recyclerView.setAdapter( listAdapter );
		} else {
			AudioListAdapter listAdapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if ( listAdapter != null ) {
				listAdapter.setPlaylist(playlist );
			}
		}
		// restore the first visible item
		SharedPreferences settings = getPreferences( 0 );
		if ( settings != null ) {
			int index = settings.getInt( LIST_INDEX, 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean matches = playlist.matches(
						audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						( audioService.isPaused() && matches == false ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				boolean matches = playlist.matches(
						audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						( audioService.isPaused() && matches == false ) ) {
					playTrack( 0 );
				}
			} else { // doing nothing
				return; // return without setting autoPlayPending = false
			}
			autoPlayPending = false;
		}
	}
}
