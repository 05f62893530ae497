/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread. Each
 * job's phase is recorded by setStatus in a volatile field and in private SharedPreferences, so
 * the static helpers can query it from any context. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static
 * currentPlaylist is shared between jobs: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out. CANCEL is handled in onStartCommand on the main thread, which flags the loader
 * and expander that the worker is using.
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

public class Radio111259_PlaylistManager extends IntentService{
	/**
	 * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the job that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a saved file of any age is
	 * accepted; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.LOAD", null, ctx, Radio111259_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the data is not
	 * stale; in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long saved = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The clock is read before loading. For example, with maxAge 86400000 and data
					// written 90000000 ms earlier, age exceeds maxAge and the result is STALE with
					// null; a negative age (a timestamp in the future) is also stale.
					long age = saved - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * Reads the persisted status, so it answers even when no service instance exists; it returns
	 * UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.";
	}

	/**
	 * Lets callers provide the playlist that EXPAND and SAVE will use without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename fails at once with ERROR_SAVING; otherwise it reports
	 * SAVED plus a broadcast, or ERROR_SAVING if an IOException occurs.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			// sad path
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy skips cancelling while status is SAVING, so
			// destroying the service does not cut a save short.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first because broadcastError reads it; commit writes at once, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always call this after setStatus: the broadcast carries the current status name so receivers
	 * can tell the causes apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Radio111259_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Radio111259_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio111259_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio111259_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs a Context, so it is obtained here; every broadcast in this class depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so queries show LOADING for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// Falls back to one day (86400000 ms) when the extra is absent.
				long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					// sad path
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// happy path
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over a loaded result, so a loaded playlist is
					// dropped and CANCELLED_LOADING is sent instead.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent complete = new Intent();
								complete.setAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_LOADED");
								complete.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								complete.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
								complete.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(complete);
							}
						} else {
							Intent notFound = new Intent();
							notFound.setAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notFound.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notFound.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
							notFound.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(notFound);
						}
					}
				}
			} else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setCurrentPlaylist last stored.
				Playlist toExpand = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (toExpand != null) {
					playlistId = toExpand.id;
					int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing one still lets saving through,
					// and savePlaylist then reports ERROR_SAVING.
					boolean doSave = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so an earlier CANCEL stops the job
					// with no work done.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								// Resource IDs default to 0 when the extras are missing, and
								// getStringArray throws Resources.NotFoundException for an ID that
								// does not exist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// Metadata is copied from the source so the expanded playlist
								// keeps it.
								expander.category = toExpand.category;
								expander.source = toExpand.source;
								expander.description = toExpand.description;
								expander.imageUrl = toExpand.imageUrl;
								Playlist.PlaylistExpander pBuilder = expander.expand(files, titles, descs, types);
								expanded = pBuilder.build();
							}
						}
					}
					// A cancel that arrives during expansion wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The playlist from before expansion is passed here, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(toExpand);
						if (expanded != null) {
							Intent complete = new Intent();
							complete.setAction("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							complete.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							complete.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcastManager.sendBroadcast(complete);
						}
						// Saving runs in the same job after the expanded broadcast, so
						// PLAYLIST_SAVED comes after PLAYLIST_EXPANDED.
						if (doSave) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// sad path: playlist to expand == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111259.PlaylistManager.action.CANCEL".equals(action)) {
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
	}}
