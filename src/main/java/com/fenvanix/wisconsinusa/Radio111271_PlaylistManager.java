/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome with a local broadcast. Each step also writes a status name to private shared
 * preferences, so other components can poll it through the static readers without a service
 * instance. Load and expand replace the static loaded playlist that save writes out, so expand and
 * save need an earlier successful load. A cancel intent is caught in onStartCommand as it arrives,
 * and it flags the running loader or expander so that onHandleIntent reports a cancelled status.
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

public class Radio111271_PlaylistManager extends IntentService {
	public static final String BROADCAST_ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";	
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	public static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.action.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	static public final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // input (load/expand/save)
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // input (load)
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // output (load/expand/error)
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // input (expand)
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // input (expand)
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // input (expand)
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // input (expand)
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // input (expand)
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status written by updateStatus; broadcasts read it for
	 * EXTRA_STATUS, so updateStatus must run before broadcastError. It is volatile because
	 * onDestroy reads it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set on the main thread by a cancel intent; onHandleIntent checks it after each step.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a destroyed service instance; it is the input for expand and save.
	 */
	private static Playlist loadedPlaylist;

	public Radio111271_PlaylistManager() {
		super("Radio111271_PlaylistManager");
	}
	
	/**
	 * This always sets the max-age extra, so the one-day default in onHandleIntent only applies to
	 * intents built elsewhere.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio111271_PlaylistManager.class);
        intent.putExtra(Radio111271_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio111271_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and is fresh enough; otherwise returns
	 * null with the reason left in status. Example: maxAge 86400000 and a file timestamp 90000000
	 * ms old gives diff 90000000 > maxAge, so STALE and null; a timestamp in the future gives a
	 * negative diff and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				long current_time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader matches neither branch, so status stays LOADING until the
				// caller records the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = current_time - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = cw.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the prefix shared by ACTION_PREFIX and BROADCAST_ACTION_PREFIX, without their
	 * "action." or "broadcast." segment.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the error path, which
	 * sends an error broadcast whose filename extra may be missing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means cancel and onDestroy now act on this save loader,
			// though onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * commit() writes synchronously, so readStatus callers see the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name; the filename and id extras are left out when
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the in-memory field, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation on destroy sets the loader state directly, but the expander is stopped through
	 * cancel().
	 */
	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A one-day limit applies when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				// An expander left from an earlier expand that was cancelled also makes this load
				// report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else if (newPlaylist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
				else {
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// A local copy keeps this expansion working on one playlist even if the static
				// field changes.
				Playlist curPlaylist = loadedPlaylist;
				if (curPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;
				String id = curPlaylist.id;

				// All four ids must be supplied; with the default 0, getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, in which case savePlaylist reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
					return;
				}
				else {
					Resources r = getResources();
					if (r != null) {

						expander = new Playlist.PlaylistExpander(curPlaylist.id,curPlaylist.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(track_typesResId);
							
							// The expander is built with only the id and name, so the other
							// metadata is copied over before expanding.
							Playlist.PlaylistExpander curExpander = expander;
							curExpander.description = curPlaylist.description;
							curExpander.imageUrl = curPlaylist.imageUrl;
							curExpander.author = curPlaylist.author;
							curExpander.infoUrl = curPlaylist.infoUrl;
							newPlaylist = curExpander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as it was before expansion, before
					// loadedPlaylist is replaced.
					AudioService.onPlaylistExpanded(curPlaylist);

					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					
					// The save runs after the EXPANDED broadcast, so status goes EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {				
				// savePlaylist sets SAVING again when its inputs are valid.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect while
	 * onHandleIntent is busy with another intent. The cancel intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
}
