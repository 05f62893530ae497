/*
 * Runs playlist work on the IntentService worker thread: each queued intent is handled in arrival
 * order by onHandleIntent, which loads a playlist file, expands the shared loaded playlist with
 * string-array resources, or saves it. Every step goes through setStatus, which keeps the status
 * in a volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can query it from other components. Results go out as local broadcasts carrying
 * the file name, the playlist id or the status name. The loaded playlist lives in a static field
 * shared by all instances, and a cancel intent, caught on the main thread in onStartCommand, flags
 * the running loader or expander.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio111282_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers; it is set after a successful load or expansion and
	 * read by the expand and save actions and by getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/* package */static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa"
			+ ".PlaylistManager.extra.";
	/* package */static final String MANAGER_PREFIX = "com.fenvanix.wisconsinusa"
			+ ".Radio111282.PlaylistManager.";
	/* package */static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";
	public static final String BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	private static final String PREF_NAME = "com.fenvanix.wisconsinusa"
			+ ".Radio111282.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread; setStatus also copies it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only in onStartCommand for a cancel intent, then checked by the load and expand actions.
	 */
	private volatile boolean cancelled;
	/**
	 * These hold the most recent expander and loader, so onStartCommand and onDestroy, on the main
	 * thread, can cancel the job the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	public Radio111282_PlaylistManager() {
		super("Radio111282_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, in
	 * place of the default onHandleIntent uses when the extra is missing.
	 */
	static Intent buildLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio111282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file, given the file name.
	 * 
	 * @param filename
	 *            the name of the file holding the playlist.
	 * @param maxAge
	 *            the maximum age of the file in milliseconds, or 0 for no
	 *            limit.
	 * @return the Playlist held in the input file, or null if it could not be
	 *         loaded, loading was cancelled or the file is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age counts from when loading started; a timestamp later
				// than this gives a negative age, which the check below treats as stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: maxAge 60000 and a timestamp 90000 ms before now give age 90000 >
					// 60000, so the status is STALE and null is returned; with maxAge 0 any age is
					// accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					} else {
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;

	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxwrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctxwrapper.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			ps = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return ps;
	}

	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio111282_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast before any
	 * file is touched; on success the status is SAVED and BROADCAST_PLAYLIST_SAVED carries the
	 * file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistLoader, so this save is what onDestroy sees, and onDestroy leaves it
		// running while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * commit writes synchronously, so once this returns, readStatus from any component sees the
	 * new value; broadcastError reads the field, so set it first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the failure status before calling; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(bcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is stored before the file name is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				long timeout = 0L;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty name ends the request with ERROR_LOADING and an error broadcast,
				// and nothing is loaded.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, timeout);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation takes priority over any result: the cancel flag or a cancelled
				// loader or expander gives CANCELLED_LOADING even if a playlist came back, and
				// loadedPlaylist stays unchanged.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Only a successful load replaces loadedPlaylist, and it is assigned before
					// the broadcast is sent, so receivers can read it through getLoadedPlaylist.
					if (playlist != null) {

						// Broadcast that the playlist file has been loaded
						// correctly
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
					} else {

						// A null result carries the status loadPlaylist set, such as NOT_FOUND,
						// STALE or ERROR_LOADING, so receivers can tell why.
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(bcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expansion; with none, the
				// request ends with ERROR_EXPANDING and a broadcast with neither file name nor id.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// The four resource ids default to 0; each must name a string-array resource
					// for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is true and the name is not empty; a null name with
					// the extra set still gives true, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							|| !intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false) ? false
							: true;
					// A cancel that arrived before expansion started ends the request here, with
					// the old playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The new expander is stored in the field before expand runs, so a
								// cancel intent arriving meanwhile can reach it.
								playlistExpander = new Playlist.PlaylistExpander(
										oldPlaylist.id, oldPlaylist.name);

								if (playlistExpander != null) {
									String[] extraFiles = res
											.getStringArray(filesResId);
									String[] extraTitles = res
											.getStringArray(titlesResId);
									String[] extraDescriptions = res
											.getStringArray(descriptionsResId);
									String[] extraTrackTypes = res
											.getStringArray(trackTypesResId);
									// The expander starts from the old playlist's lists before the
									// resource arrays are passed to expand().
									// Playlist has no such lists (its tracks come from those arrays):
									// not copied.
									// playlistExpander.fileUrls = oldPlaylist.fileUrls;
									// playlistExpander.titles = oldPlaylist.titles;
									// playlistExpander.descriptions = oldPlaylist.descriptions;
									// playlistExpander.trackTypes = oldPlaylist.trackTypes;

									playlist = playlistExpander.expand(
											extraFiles, extraTitles,
											extraDescriptions, extraTrackTypes)
											.build();
								}
							}
						}
					}

					// Checked after expand returns: a cancel during expansion discards any built
					// playlist and keeps the old one loaded.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// The expanded playlist replaces loadedPlaylist before the expanded broadcast;
					// a requested save runs afterwards on the same worker thread.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; with nothing loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore commands of action type ACTION_CANCEL
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast here goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the file write can finish;
		// otherwise a running or pending loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper ctxwrapper) {
		return readStatus(ctxwrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper ctxwrapper) {
		PlaylistStatus ps = readStatus(ctxwrapper);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as saving as well.
	 */
	static boolean isSaving(ContextWrapper ctxwrapper) {
		PlaylistStatus ps = readStatus(ctxwrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Requests the service to stop, which leads to onDestroy.
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
