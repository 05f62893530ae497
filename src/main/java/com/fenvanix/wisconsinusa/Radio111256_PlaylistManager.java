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
 * An {@link IntentService} subclass for managing {@link Playlist}s. To keep the Activity and
 * core app responsive to the user, instances of this class load, expand and save playlists
 * in a separate thread. Instances of this class broadcast their status (e.g., whether a
 * playlist loaded successfully or the current playlist was saved) to other app components.
 */
public class Radio111256_PlaylistManager extends IntentService {

	/**
	 * Used whenever no status has been stored yet, so readStatus returns UNKNOWN before the first
	 * request completes.
	 */
	protected static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;

	private static final String FILENAME_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String STATUS_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TYPES_RES_ID_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_KEY =
			"com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Every action and broadcast name is built from getPrefix(), so changing the prefix renames
	 * all of them for senders and receivers alike.
	 */
	private static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	protected static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private LocalBroadcastManager broadcastManager;
	/**
	 * setStatus mirrors this field into shared preferences, which is what the static isLoading,
	 * isSaving and isExpanding read. It is volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
	/**
	 * Static, so the playlist outlives a single intent or service instance. EXPAND and SAVE both
	 * work on whatever it holds when they run.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * @param playlistFilename
	 * @return an {@link Intent} for loading the given playlist file.
	 */
	static Intent createLoadIntent(Context ctx,
			String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Radio111256_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, playlistFilename);
		// A max age of 0 turns off the staleness check. If this extra is absent, onHandleIntent
		// uses one day instead.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	public Radio111256_PlaylistManager() {
		super("Radio111256_PlaylistManager");
	}
	
	/**
	 * Uses a {@link Playlist.PlaylistLoader} to load the playlist from the given file.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            Maximum staleness of the playlist, as measured from the current
	 *            time. Playlists loaded from local storage that are older than
	 *            this age are deemed stale. A non-positive number for this
	 *            parameter means "ignore staleness".
	 * @return the playlist loaded from the given file. <code>null</code> if (1)
	 *         the file is not found, or (2) an IOException occurs, or (3) the
	 *         file is older than the staleness threshold, or (4) the user
	 *         initiates cancellation.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// t1 is taken before the load starts. With a max age of 86,400,000 and a file
				// timestamp 90,000,000 ms before t1, dt exceeds the limit, so the result is STALE
				// and null. A timestamp later than t1 gives a negative dt and also counts as
				// stale.
				long t1 = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dt = t1 - loader.timestamp;
					if (maxAgeMillisecs > 0 && (dt < 0 || dt > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Set up the playlist's audio items.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Either exception, or a failed load, leads to a single status write here. A cancelled
			// load with no exception leaves the status set by the caller unchanged.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * @param ctx
	 *            The application context.
	 * @return a status code from the most recent request completed by this
	 *         instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(
				"com.fenvanix.wisconsinusa.Radio111256.PlaylistManager",
				MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					DEFAULT_PLAYLIST_STATUS.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.";
	}

	/**
	 * @param playlist
	 *            a locally defined object representing a playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to the given file, passing the status of the
	 * save operation to the application via an Intent broadcast.
	 * 
	 * @param playlist
	 *            A Playlist object representing the playlist to save.
	 * @param filename
	 *            The name of the file to use to store this playlist in local
	 *            storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes to the ERROR_SAVING
		// path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load-time loader. While the status is SAVING, onDestroy leaves it
			// alone, so a save is not cancelled on destroy.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save off the failure path.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If we reach this code, the save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.fenvanix.wisconsinusa.Radio111256.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so the new status is stored before the next step
				// runs.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an intent to indicate an error has occurred.
	 * 
	 * @param filename
	 *            The {@link Playlist} filename as a {@link String}, or
	 *            <code>null</code> if not applicable.
	 * @param playlistId
	 *            The {@link Playlist} object ID as a {@link String} , or
	 *            <code>null</code> if not applicable.
	 */
	private void broadcastError(String filename, 
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast sends whatever status is current, so every caller sets the status
		// first.
		intent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_KEY, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);			
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the most recent playlist loaded or expanded by this instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is this instance expanding a Playlist? If not, it probably either idle or
	 * loading a Playlist.
	 * 
	 * @param ctx
	 *            the application context
	 * @return whether this instance is expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this instance loading or expanding a playlist?
	 * 
	 * @param ctx
	 *            the application context
	 * @return whether this instance is loading a Playlist
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this instance saving or expanding a playlist?
	 * 
	 * @param ctx
	 *            the application context
	 * @return whether this instance is saving a Playlist
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// All broadcasts go through this local manager, so they reach only receivers in this app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// Only a load or expansion is cancelled here. An in-progress save is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || 
				expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS_KEY, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, 
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(this.expander != null && 
									this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(FILENAME_KEY, filename);
								loadedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent intentUnloaded = new Intent();
							intentUnloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentUnloaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers read the reason from this status, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							intentUnloaded.putExtra(STATUS_KEY, status.name());
							intentUnloaded.putExtra(FILENAME_KEY, filename);
							broadcastManager.sendBroadcast(intentUnloaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// By the time we get here, the playlist should already be
				// loaded and stored in a member var, which is replaced by
				// the expanded playlist after expansion succeeds.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four IDs must be supplied.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_KEY);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY,
									false);
					String[] trackFilenames = null;
					String[] trackTitles = null;
					String[] trackDescriptions = null;
					String[] trackTypes = null;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// We need to set this here so the broadcast error handler
						// won't preempt the cancellation status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							if (expander != null) {
								trackFilenames = res.getStringArray(
										filesResId);
								trackTitles = res.getStringArray(titlesResId);
								trackDescriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(trackFilenames,
										trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// An expander cancellation takes precedence over a playlist that was already
					// built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Store the playlist's audio items.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful expansion, so a
							// failed or cancelled one keeps the previous playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					} else {
						// See above for the reason for setting the status here.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded, this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(FILENAME_KEY));
			} else if (ACTION_CANCEL.equals(action)) {
				// There's nothing to do here because the class has already set
				// its cancelled flag in response to the cancellation intent,
				// and all of the handling associated with this status takes
				// place in the 'load' and 'expand' regions
				// of this method.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect immediately instead of waiting behind the running request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			super.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
