/*
 * Runs playlist load, expand and save requests as an IntentService, so each request intent is
 * handled in turn on a worker thread by onHandleIntent, while a cancel request is caught earlier
 * on the main thread in onStartCommand. Results go to three places: one static playlist shared
 * with other components, a status enum persisted under the "STATUS" preference key, and local
 * broadcasts carrying the status name, filename or playlist id. Loading goes through a
 * Playlist.PlaylistLoader that also checks the file's age. Expanding builds a new playlist from
 * four string-array resources plus the current shared playlist's metadata. Saving writes the
 * shared or freshly expanded playlist through a loader. The loader, expander, status and cancel
 * flag are volatile because both threads touch them.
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

public class Radio111264_PlaylistManager extends IntentService {

	// intent actions
	private static final String PREFIX = "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// name of the preferences holding the status
	private static final String PREFERENCES_NAME = "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager";

	// intent and broadcast extra data
	private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasted actions (broadcast to an action with the category
	// "android.intent.category.DEFAULT")
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives any one service instance; load and expand replace it, expand
	 * and save read it, and other code can set or read it directly through the accessors below.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the persisted preference for this instance; broadcasts read it for EXTRA_STATUS, so
	 * setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel the load or save running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio111264_PlaylistManager() {
		super("Radio111264_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any saved file is accepted;
	 * an intent lacking the extra would instead default to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111264_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Read from preferences rather than from an instance, so callers outside the service can query
	 * it; with no "STATUS" key the result is UNKNOWN, and Enum.valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the action prefix, which is PREFERENCES_NAME with a trailing dot.
	 */
	public static String getPreferencesPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load is cancelled by setting the loader state directly, but not while SAVING, since
	 * savePlaylist reuses the loader field and its save is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if ((loader.isRunning() || loader.isPending())) {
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
	 * Called on the main thread as each intent arrives, so a cancel flags the running work at once
	 * instead of waiting behind it in the queue; the intent is still passed to super, which queues
	 * it for onHandleIntent, where it is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				// try to load the playlist file from the internal file system if
				// it is recent enough
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename ends the load as ERROR_LOADING; the error broadcast
				// then carries no filename when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status for every outcome except cancellation, which is
				// handled just below.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// exit immediately if the task was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Reached when the cancel flag, the loader, or an expander left from an
					// earlier expand on this service instance reports cancellation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// notify the UI of the loaded playlist id
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before sending, so a receiver calling
						// getSharedPlaylist sees the new one.
						setSharedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
					return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// expand the shared playlist and optionally save it to a file on
				// the internal file system
				String playlistId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpand = false;
				final String filename;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				// Read into a local once, so the rest of the expansion works on one object even if
				// the static field is replaced meanwhile.
				Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = originalPlaylist.id;
				// Each id must name a string-array resource; Resources.getStringArray throws
				// NotFoundException for an unknown id such as the default 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and ends in ERROR_SAVING.
				saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before the long expand call so a cancel from
						// onStartCommand or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The original's descriptive fields are set on the expander before
							// expand and build run.
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.infoUrl = originalPlaylist.infoUrl;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// exit immediately if the task was cancelled
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the original playlist, before the shared one is
					// replaced by the expanded copy.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						// notify the UI of the expanded playlist id
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving follows the EXPANDED broadcast, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
					return;
			} else if (ACTION_SAVE.equals(action)) {
				// save the shared playlist to a file on the internal file system
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently shared; a null shared playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// the onStartCommand implementation should intercept this so the
				// service won't necessarily make it this far if so
				return;
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an I/O error. Every case
	 * except cancel also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// returns null if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long fileAge = currentTimeMillis - loader.timestamp;
				// Example: a timestamp of 1000 and a current time of 5000 give an age of 4000,
				// which is stale under a max age of 3600; a negative age from a future timestamp
				// is stale too, and a max age of 0 or less skips the test.
				if (maxAgeMillisecs > 0
						&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				}
				// Only this path sets FRESH and notifies AudioService.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
				return playlist;
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
				return playlist;
			}
		}
		else {
			return playlist;
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING, then writes through a
	 * loader wrapping the playlist; on success SAVED is broadcast with the filename, and an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Also set here because expand calls this method directly, without the SAVE branch's
		// status change.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// notify the UI that the playlist has been saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException x) {
			x.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so broadcasts sent right after carry the new status; commit writes
	 * synchronously, so getStatus in another component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// set the playlist status in the instance field and a preference
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()).commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
