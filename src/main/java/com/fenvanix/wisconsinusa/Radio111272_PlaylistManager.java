/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with each request chosen by its Intent action. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static readStatus and is* helpers can report progress to
 * other components. Results go out as local broadcasts, and the status is always set before a
 * broadcast that carries it. A loaded or expanded playlist replaces the static currentPlaylist,
 * which the expand and save actions then work from. A CANCEL intent is handled in onStartCommand
 * on the main thread, which flags the loader and expander that the worker thread is polling.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} performs asynchronous PlaylistManager operations,
 * such as loading, expanding, and saving playlists.
 */
public class Radio111272_PlaylistManager extends IntentService {

	/* Parameters for action LOAD */
	private static final String ACTION_LOAD_PLAYLIST =				"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.LOAD";

	/* Parameters for action LOAD and SAVE */
	private static final String EXTRA_FILENAME =							"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	/* Parameters for action LOAD */
	private static final String EXTRA_MAX_AGE_MILLISECS =			"com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* Parameters for action EXPAND */
	private static final String ACTION_EXPAND_PLAYLIST =			"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.EXPAND";

	/* Parameters for action EXPAND */
	private static final String EXTRA_FILES_RES_ID =					"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	/* Parameters for action EXPAND */
	private static final String EXTRA_TITLES_RES_ID =					"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	/* Parameters for action EXPAND */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =		"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/* Parameters for action EXPAND */
	private static final String EXTRA_TRACK_TYPES_RES_ID =		"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/* Parameters for action EXPAND */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =	"com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Parameters for action SAVE */
	private static final String ACTION_SAVE_PLAYLIST =				"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.SAVE";

	/* Parameters for action CANCEL */
	private static final String ACTION_CANCEL_OPERATION =			"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.CANCEL";

	/* Shared preferences */
	private static final String SHARED_PREFERENCES_NAME		 = 
																										"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager";

	/**
	 * Holds the PlaylistStatus enum name; readStatus turns it back with valueOf.
	 */
	private static final String SHARED_PREFERENCES_KEY_STATUS	= "STATUS";

	/* Broadcast messages */
	private static final String BROADCAST_ERROR =					"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =	"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
																										"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =	"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =		"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID =						"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =								"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Radio111272_PlaylistManager() {
		super("Radio111272_PlaylistManager");
	}

	/**
	 * Build and return a LOAD Intent. 
	 * 
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio111272_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so the one-day default in
		// onHandleIntent applies only to LOAD intents that lack this extra.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true, so it lasts for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status written by setStatus; broadcasts read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current active playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by load and save, and reached from the main thread by onStartCommand and onDestroy to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the loaded playlist, or null when the loader is cancelled or fails, the file is
	 * missing, or the data is stale; each outcome except cancellation leaves its own status
	 * behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}

		try {
			// Taken before the load, so the age is measured from when the request began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// For example, with a max age of 86400000 and a timestamp 172800000 ms old, the age
			// exceeds the limit and the result is STALE. A timestamp in the future gives a
			// negative age and is also STALE.
			final long ageMilliSecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 
					|| ageMilliSecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified only on a fresh load, not on any failure path.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works without a running service. A
	 * missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences != null
				&& sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			String statusName = sharedPreferences.getString(
					SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Get the prefix for all action strings sent to the PlaylistManager.
	 * 
	 * @return the prefix for all action strings sent to the PlaylistManager.
	 */
	public static String getActionPrefix() {
		// The ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ keys do not.
		return SHARED_PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio111272_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast when the playlist is null or the filename is
	 * null or empty. Otherwise it writes through a loader and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field; onDestroy leaves it running because the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);	 
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first and the preference is then written with a blocking commit, so
	 * readers in other components see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * EXTRA_STATUS comes from the current field, so callers must call setStatus first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Return the current playlist.
	 * 
	 * @return the current playlist.
	 * @see Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read persisted preferences, so their answers track the latest setStatus call
	 * made by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this instance, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    // Cancel a running load or expand on exit.
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel if a save is in progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() 
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
			// was cancelled.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			

			// A cancel may arrive through the flag, the loader or the expander, and any of them
			// wins over a loaded result.
			final boolean cancelledLoading = (cancelled 
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled()));
			if (cancelledLoading) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist so receivers can tell cases such as
					// STALE and NOT_FOUND apart.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						Radio111272_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(Radio111272_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Expansion works on whatever the last load or expand left in currentPlaylist; with
			// none, it fails at once.
			final Playlist playlistTemplate = currentPlaylist;
			if (playlistTemplate == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistTemplate.id;
			// All four string-array ids are needed; with the 0 default, getStringArray throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is true and the filename is not empty.
			final boolean saveAfterExpanding 
					= (!"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			expandedPlaylist = null;
			// A cancel that came in before this point skips the expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTemplate.id);
				return;
			} else if (playlistTemplate != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							playlistTemplate.id, playlistTemplate.name);
					if (expander == null) {
						expandedPlaylist = null;
					} else {
						String[] filesResArray = resources.getStringArray(filesResId);
						String[] titlesResArray = resources.getStringArray(titlesResId);
						String[] descriptionsResArray =
								resources.getStringArray(descriptionsResId);
						String[] trackTypesResArray =
								resources.getStringArray(trackTypesResId);
						expander.extras = playlistTemplate.extras;
						expander.extras = playlistTemplate.extras;
						expander.extras = playlistTemplate.extras;
						expander.extras = playlistTemplate.extras;
						expandedPlaylist = expander.expand(filesResArray,
								titlesResArray, descriptionsResArray, trackTypesResArray).build();
					}
				}
			}
			// Checked after expand because a cancel from the main thread can stop the expander
			// part way through.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistTemplate);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// As in loading, the playlist is stored before the broadcast so receivers see
					// it.
					Radio111272_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL_OPERATION.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		if (ACTION_CANCEL_OPERATION.equals(action)) {
			// The flag is raised first, before the loader and expander are cancelled, so the
			// worker's cancellation check sees it.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
