/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, while cancel requests skip that queue. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static queries can read progress from any
 * Context without a service instance. A load keeps its result in the static loadedPlaylist, and
 * expand and save then work on that shared playlist, so a load or setLoadedPlaylist must come
 * first. Outcomes go out as local broadcasts carrying the filename, the playlist id or the status
 * name.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111267_PlaylistManager extends IntentService {
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel
	 * work the worker thread is doing; volatile makes the new objects visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and checked after loading and before expanding; it stays true for
	 * the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the last loaded or expanded playlist outlives the service instance, which an
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio111267_PlaylistManager() {
		super("Radio111267_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.LOAD",
				null, context, Radio111267_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null unless the loader is neither cancelled nor finished and the file's age passes
	 * the maxAge check. If the loader is cancelled no status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
					// loadTime, the playlist is STALE; a negative age, meaning a timestamp later
					// than loadTime, is also rejected unless maxAge is 0 or less.
					long age = loadTime - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; the reverse order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the most recent step even after the
	 * service has stopped, and UNKNOWN if none was stored. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenvanix.wisconsinusa.Radio111267.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String savedStatus = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Both the SAVE action and EXPAND with SAVE_AFTER_EXPANDING end here. A null playlist or a
	 * null or empty filename fails at once with ERROR_SAVING and an ERROR broadcast; otherwise a
	 * loader wrapping the playlist writes it and PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename) {
		if (playlist == null || outputFilename == null
				|| "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy now sees this save loader, but because the status
			// is SAVING it is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(
							"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
							outputFilename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFilename, null);
				}
			}
		}
	}

	/**
	 * Writes synchronously with commit, so a static getStatus call made right after returns the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.fenvanix.wisconsinusa.Radio111267.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current field value, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any onHandleIntent call, so every broadcast below has a
		// broadcaster.
		broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load is cancelled through the loader's state,
		// and a running or pending expansion through cancel().
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// ========================================================================
	// Overridden IntentService Methods
	// ========================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day, 86,400,000 ms; createLoadIntent always sets
				// 0, which turns the age check off.
				long maxAge = intent.getLongExtra(
						"com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * // Hours in a day
								60 * // Minutes in an hour
								60 * // Seconds in a minute
								1000 // Millisecs in a second
				);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded result: if a CANCEL arrived during
					// loadPlaylist, the playlist is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(
									"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra(
									"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loading gave null without cancellation; the STATUS extra
						// then gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedIntent.putExtra(
								"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on whatever the last load or setLoadedPlaylist left; with none,
				// it fails straight away with ERROR_EXPANDING.
				Playlist originalPlaylist = loadedPlaylist;
				String playlistId = "";
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descsResId = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String outputFilename = intent
							.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(outputFilename) ? false : intent
							.getBooleanExtra(
									"com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel() from onStartCommand or onDestroy
							// reaches this expander while expand runs.
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descs = resources
										.getStringArray(descsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Playlist has no baseDir, category or trackType (never set, always
								// null): not copied.
								expander.baseUrl = originalPlaylist.baseUrl;
								expander.shortName = originalPlaylist.shortName;
								expander.category = originalPlaylist.category;
								expander.baseUrl = originalPlaylist.baseUrl;
								// expand takes the four resource arrays and build produces a new
								// Playlist, which replaces loadedPlaylist on success.
								expandedPlaylist = expander
										.expand(files, titles, descs,
												trackTypes).build();
							}
						}
					}
					// A cancel during expand shows up here through expander.isCancelled(); the
					// earlier cancelled check only catches a cancel that came before expanding
					// started.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, not the expanded one.
						AudioService
								.onPlaylistExpanded(originalPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs only after the EXPANDED status and broadcast, so listeners
						// learn of the expansion even if the save then fails.
						if (save) {
							savePlaylist(expandedPlaylist, outputFilename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is in the static field; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist originalPlaylist = loadedPlaylist;
				final String outputFilename = intent
						.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				savePlaylist(originalPlaylist, outputFilename);
			} else if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Note: service stopped in 'onStartCommand'
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled at once instead of being queued
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111267.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Runs on the main thread while onHandleIntent may be mid-step, which is why these
				// fields are volatile; the worker checks the flags when its current step returns.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below, and onHandleIntent does nothing with a
				// CANCEL action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
