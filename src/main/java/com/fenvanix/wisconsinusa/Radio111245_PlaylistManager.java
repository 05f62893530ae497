/*
 * Runs playlist load, expand and save requests on the service's worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Every step records a PlaylistStatus both in the status field and in a private preferences file,
 * so the static status queries can answer from any context without a running service. The current
 * playlist lives in the static loadedPlaylist: LOAD fills it, EXPAND replaces it with the expanded
 * copy, and SAVE writes it out. A CANCEL intent is acted on in onStartCommand, on the main thread,
 * by flagging the live loader and expander, which the worker checks once its current step returns.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.wisconsinusa.Playlist.PlaylistExpander;
import com.fenvanix.wisconsinusa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111245_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; within this service it is replaced only after
	 * a successful load or expansion, and a failed request leaves the previous playlist in place.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * broadcastError copies it into the error intent, so it must be set before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so once true every later LOAD or EXPAND handled by
	 * this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel the work
	 * that onHandleIntent is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Radio111245_PlaylistManager() {
		super("Radio111245_PlaylistManager");
	}

	/**
	 * The max age of 0 switches off the staleness test in loadPlaylist. A LOAD intent without that
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio111245_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file was read and is fresh enough; otherwise it returns
	 * null after recording the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count towards the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load sets ERROR_LOADING. A cancelled one returns without setting a
				// status, so it stays LOADING. The caller checks for cancellation afterwards.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// Example: with maxAge 86400000 and a file stamped 90000000 ms before currentTime,
				// age exceeds maxAge, so the status becomes STALE and null is returned.
				long age = (currentTime - loader.timestamp);
				// a positive maxAge rejects files older than it or dated in the future
				if (maxAge > 0L && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status last persisted by setStatus, from the preferences file named by the action
	 * prefix without its trailing dot. Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}

	public static String getActionPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111245.PlaylistManager" + ".";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * With no playlist or no file name it reports ERROR_SAVING without calling the loader. On
	 * success it broadcasts PLAYLIST_SAVED carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Uses the same file name as readStatus:
		// "com.fenvanix.wisconsinusa.Radio111245.PlaylistManager".
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status so receivers can tell a failure from a
	 * cancellation. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(result);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These queries read the persisted status, so they reflect the last step recorded, even by a
	 * service instance that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case EXPANDING:
				expanding = true;
				break;
			default:
				break;
			}
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case LOADING:
			case EXPANDING:
				loadingOrExpanding = true;
				break;
			default:
				break;
			}
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case SAVING:
			case EXPANDING:
				savingOrExpanding = true;
				break;
			default:
				break;
			}
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish, while a pending or running load and a live expansion are
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each set their working status first, so status queries see the request
	 * as in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day. It applies only when the intent has no max-age extra.
				long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The loader's and expander's own cancel flags are also checked, since a
					// CANCEL can arrive while loadPlaylist is still running.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
							result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, also
						// ERROR_LOADING if the loader failed without an exception.
						result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					// A null or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// Expansion works on whatever playlist the last LOAD or EXPAND left. If there is
				// none, it fails with ERROR_EXPANDING and no playlist id.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					String filename;
					boolean save = false;
					int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off, whatever the SAVE_AFTER_EXPANDING extra
					// says.
					if (!"".equals(filename))
						save = intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the base playlist's id, name and descriptive
							// fields. expand then receives four parallel string arrays from
							// resources, and missing resource-id extras default to 0.
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.infoUrl = basePlaylist.infoUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// reported above
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the base playlist, so a following SAVE or EXPAND works on
							// the expanded one.
							loadedPlaylist = expandedPlaylist;
							result.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
						// Saving runs in the same request after the EXPANDED broadcast, so the
						// final status is SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whichever playlist is currently loaded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist basePlaylist = loadedPlaylist;
				String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				savePlaylist(basePlaylist, filename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still being handled. The intent is still passed to super, so it also
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
