/*
 * Loads, expands and saves one playlist on a background worker thread, keeps the playlist in a
 * static field, and reports each outcome through local broadcasts. onHandleIntent branches on the
 * intent action. Load reads a file through Playlist.PlaylistLoader with an age limit. Expand
 * rebuilds the current playlist from four string-array resources through Playlist.PlaylistExpander
 * and can save the result. Save writes the current playlist to a file. Every status change goes
 * through setStatus, which writes it both to a field and to private shared preferences, so other
 * components can query it through the static isLoading, isExpanding and isSaving helpers. Cancel
 * requests are acted on in onStartCommand, which runs on the main thread as each intent arrives,
 * so they can flag a loader or expander while onHandleIntent is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111241_PlaylistManager extends IntentService {
	/**************************
	 * Events broadcast
	 **************************/
	private static final String PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent after a successful load with the filename and the playlist id; currentPlaylist has
	 * already been replaced by then.
	 */
	private static final String PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load returns no playlist; EXTRA_STATUS carries the reason.
	 */
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries the id of the expanded playlist, which has already become currentPlaylist.
	 */
	private static final String PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the current status name, plus the filename or the playlist id when either is known.
	 */
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Set in onCreate before any intent is handled; every broadcast from this service goes through
	 * it, so only receivers in the same process get them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/******************************
	 * Actions
	 *******************************/
	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	/**
	 * Acted on in onStartCommand rather than when the worker thread reaches it in the queue.
	 */
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	/*******************************
	 * Intent extras
	 *******************************/
	// Extras use a prefix without the "Radio111241." part
	private static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * Ids of string-array resources; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	/**
	 * Ignored when the filename is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	/**
	 * A value of 0 turns the staleness check off, and createLoadIntent always sends 0. When the
	 * extra is absent, the 24-hour default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

	/*********************************
	 * Variables
	 *********************************/
	private static final String PREFS_NAME = getActionPrefix()
			.substring(0, getActionPrefix().length() - 1);
	/**
	 * Status is stored under this key in a preferences file whose name is the action prefix
	 * without its trailing dot, e.g.
	 * "com.fenvanix.wisconsinusa.Radio111241.PlaylistManager".
	 */
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Playlist currently in memory
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio111241_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Radio111241_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left unflagged; otherwise any pending or
		// running loader or expander is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Creates an intent to load a playlist. The loaded playlist is placed in
	 * PlaylistManager.currentPlaylist. Fires intent to notify success/failure.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio111241_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so any file age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
	 * or failed; a failed read sets ERROR_LOADING, a cancelled one leaves the caller's status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a limit of 86400000 and a file timestamp 90000000 ms before
					// now, age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age, which is also treated as STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load takes neither branch, so the status stays at whatever the
					// caller last set.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// The trailing dot matters, because PREFS_NAME is built by dropping the last character of
		// this string.
		return "com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.";
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The static field is shared by every service instance and every caller.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// attempting a write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a cancel request or onDestroy now sees this save loader
		// instead of any earlier load loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status before the worker moves on.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			/**
			 * Load a playlist
			 */
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty filename moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked only after loading returns. It is detected by the
					// cancel flag or by a cancelled loader or expander, and takes priority over
					// any playlist that was read.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Abort if cancelled
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(bIntent);
						}
					} else {
						// This branch covers STALE, NOT_FOUND and ERROR_LOADING.
						Intent bIntent = new Intent();
						bIntent.setAction(PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells why: STALE, NOT_FOUND, or ERROR_LOADING, also when the read
						// failed without an exception.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(bIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is captured once, so later changes to the static field do
				// not affect this expand.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				// The id is kept for error broadcasts.
				String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a filename of "" forces saveAfterExpanding to false. A null filename
				// still reads the flag, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// If a cancel arrived before this point, nothing is built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
						if (expander != null) {
							// Each id must name a string-array resource; otherwise getStringArray
							// throws Resources.NotFoundException out of onHandleIntent.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Metadata that the expander constructor does not take is copied from
							// the source playlist.
							expander.imageUrl = playlist.imageUrl;
							expander.shortName = playlist.shortName;
							expander.description = playlist.description;
							expander.extras = playlist.extras;
							expanded = expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}
				// Cancellation during the build overrides any result that was built.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist
						// changes.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							localBroadcastManager.sendBroadcast(bIntent);
						}
						// Saving happens after the broadcast, so the status moves on through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or, for bad input, ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel flag and the cancel calls take effect at once, even while onHandleIntent is
		// busy. The intent is still passed to the superclass and queued, and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
