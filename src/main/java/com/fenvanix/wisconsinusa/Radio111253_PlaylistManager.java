/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A static current playlist is shared between requests:
 * a load sets it, an expand reads and replaces it, and a save writes it out. Every status change
 * is written to SharedPreferences, so the static query methods can report progress from any
 * context without a service instance. Cancel requests are handled in onStartCommand rather than in
 * the queue, through volatile fields that the worker thread reads.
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

public class Radio111253_PlaylistManager extends IntentService {
	// Intents this service can handle
	private static final String ACTION_LOAD = Radio111253_PlaylistManager.getActionPrefix() + "action.LOAD";
	/**
	 * Every action is this shared prefix plus a suffix, and incoming actions are matched with
	 * equals, so callers must build intents from the same prefix.
	 */
	private static final String ACTION_SAVE = Radio111253_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Radio111253_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = Radio111253_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	// Intent associated data values
	private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These two extras are public because broadcast receivers outside this class read them.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
	
	/**
	 * These extras hold resource IDs of string arrays; the expand handler reads each with a
	 * default of 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intents this service can broadcast
	private static final String BROADCAST_ERROR = Radio111253_PlaylistManager.getActionPrefix() +  "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = Radio111253_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio111253_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Radio111253_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio111253_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * The status is kept under this preferences name and key, so getStatus can read the last value
	 * written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "com.fenvanix.wisconsinusa.Radio111253.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist stays in place between intents and across service instances in the
	 * same process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so the cancel path and onDestroy always act on the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Radio111253_PlaylistManager() {
		super("Radio111253_PlaylistManager");
	}

	public static String getActionPrefix() {
		try {
			return "com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.";
		} finally {
			
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every result and error goes out through this
		// in-process broadcaster.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * On teardown, a pending or running loader is marked cancelled unless the status is SAVING, so
	 * a save in progress is not interrupted; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// If we have a playlist file in an intermediate state, interrupt any operations 
		if (status != PlaylistStatus.SAVING)
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = null;
		try {
			// An explicit intent aimed at this class; without the max-age extra, onHandleIntent
			// would fall back to a one-day limit.
			intent = new Intent(ACTION_LOAD, null, context, Radio111253_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check  
		} finally {
			
		}
		return intent;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the caller goes on and later
	 * getStatus calls see it.
	 */
	private void setStatus(PlaylistStatus value) {
		try {
			this.status = value;
			SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, 0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putString(STATUS_KEY, value.name() );
					editor.commit();
				}
			}
		} finally {
			
		}
	}
	
	/**
	 * A missing key gives UNKNOWN; otherwise the stored constant name is turned back into the enum
	 * value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		try {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
			if (settings != null && settings.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		} finally {
		
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		try {
			PlaylistStatus status = getStatus(context);
			result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
		} finally {
			
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		try {
			PlaylistStatus status = getStatus(context);
			result = status == PlaylistStatus.EXPANDING; 
		} finally {
			
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		try {
			PlaylistStatus status = getStatus(context);
			result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
		} finally {
			
		}
		return result;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or hits an IO error; the caller
	 * then reads the status set here to learn why.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMilliSecs) {
		Playlist result = null;
		try {
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile == null)
				return result;
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A failure is recorded as ERROR_LOADING, but a cancellation leaves the status as
				// LOADING so that the caller can report CANCELLED_LOADING.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return result;
				long playlistAgeMilliSecs = nowMilliSecs - playlistFile.timestamp;
				// A zero limit skips this check; with the one-day limit of 86,400,000 ms, a file
				// saved 25 hours ago has an age of 90,000,000 ms and is STALE, and so is a
				// timestamp in the future (a negative age).
				if (maxPlaylistAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxPlaylistAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass; it gives the distinct status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			} 
		} finally {
		
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise the
	 * result is a SAVED broadcast or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			if (playlist == null || fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			// Storing the wrapping loader in playlistFile lets the cancel path reach it, while
			// onDestroy skips it as long as the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				e.printStackTrace();
			}
		} finally {
		
		}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called first for receivers to see which
	 * failure happened; the file name and ID are added only when they are non-null.
	 */
	private void broadcastError (String fileName, String playlistID) {
		try {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (fileName != null)
				intent.putExtra(EXTRA_FILENAME, fileName);
			if (playlistID != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
			broadcaster.sendBroadcast(intent);
		} finally {
		
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time and in
	 * order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent == null)
				return;
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole time
				// the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always passes 0.
				long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 1 day
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMilliSecs);
					// Cancellation takes precedence over a loaded result, so currentPlaylist is
					// not replaced after a cancel.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String oldPlaylistID = oldPlaylist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving; a null file name with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so that a cancel or onDestroy can reach the expander
							// while expand runs; it takes the old playlist's metadata and the four
							// arrays of resource strings.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.extras = oldPlaylist.extras;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion wins over any
					// result it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before currentPlaylist is swapped
						// below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra(Radio111253_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast and overwrites that status
						// with SAVING, then with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				} else {
					// No playlist is current, so there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
		} finally {
			
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the request in progress; the CANCEL intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistFile != null)
						playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (playlistExpander != null)
						playlistExpander.cancel();
					stopSelf();
				}
			}
		} finally {
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
