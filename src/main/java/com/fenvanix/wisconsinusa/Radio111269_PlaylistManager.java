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
 * Loads, expands and saves the playlist in the background.
 * Stores the playlist status in shared preferences, and notifies listeners through 
 * local broadcasts.
 * For example: upon receiving an ACTION_LOAD Intent, it stores the playlist status
 * in the form of a PlaylistStatus value in the PlaylistManager's shared preferences.
 * After loading it broadcasts a BROADCAST_FRESH_PLAYLIST_LOADED Intent.
 * Upon receiving an ACTION_EXPAND Intent it stores the playlist status in the form
 * of an EXPANDING value in the PlaylistManager's shared preferences. After
 * expanding successfully, it broadcasts a BROADCAST_PLAYLIST_EXPANDED Intent. 
 */
public class Radio111269_PlaylistManager extends IntentService {	
	
	/**
	 * Status lives in its own preferences file so that static readers such as readStatus can query
	 * it from any context.
	 */
	private static final String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_ERROR = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_FRESH_PLAYLIST_LOADED = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_FRESH_PLAYLIST_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * This in-memory copy supplies EXTRA_STATUS in broadcastError. setStatus keeps it in step with
	 * the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a single service instance. ACTION_EXPAND and ACTION_SAVE
	 * act on whatever it holds when their intent is handled.
	 */
	private static Playlist currentPlaylist;
	
	public Radio111269_PlaylistManager() {
		super("Radio111269_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist from a file location
	 * @param context - the context in which this Intent is created.
	 * @param filename - the absolute path of the file from which to create
	 * the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111269_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the freshness check in loadPlaylist, so a load started from
		// this intent is never marked STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads the contents of a playlist stored locally and builds a collection of 
	 * playlist tracks. Also stores status information: whether it could create
	 * the playlist or not
	 * @param localFile - the local file path of the playlist to be read
	 * @param maxAgeInMillis - the maximum age of the file, or 0 for no limit
	 */
	private Playlist loadPlaylist(String localFile, long maxAgeInMillis) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				loader.load(this, localFile);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist;
				}
				
				// This is the file's age when loading started. Example: start 100,000 and
				// lastModified 40,000 give 60,000. With a max age of 50,000 the playlist is STALE
				// and is not built.
				long loadTime = startTime - loader.timestamp;
				
				// A negative age means the file is dated after the load started, and it is also
				// treated as STALE.
				if(maxAgeInMillis > 0 && (loadTime < 0 || loadTime > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}		
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is an IOException, so it must be caught first. Listeners
				// can then tell NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Reads the last stored playlist status from shared preferences. Returns a reference of 
	 * UNKNOWN if the status could not be read
	 * @param context - the context which stored the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// This runs only when the key exists, so the default is never used. setStatus stores
			// enum names, and valueOf throws IllegalArgumentException for any other string.
			currentStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}
	
	public static String getActionPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111269.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Saves a playlist to a file location.
	 * @param playlist - the playlist to be saved
	 * @param filename - the absolute path where the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The save goes through the shared loader field, so onDestroy and ACTION_CANCEL see this
		// loader. onDestroy leaves it alone while status is SAVING.
		if((loader=new Playlist.PlaylistLoader(playlist)) == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent manager = new Intent();
			manager.setAction(BROADCAST_PLAYLIST_SAVED);
			manager.addCategory(Intent.CATEGORY_DEFAULT);
			manager.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(manager);
			return;
			
		}  catch (IOException e) {
			e.printStackTrace();
		}
		
		// This is reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 *  Stores the playlist status in the PlaylistManager's shared preferences
	 *  @param newStatus - the value of a PlaylistStatus to be stored
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError right after reports this status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so static readers called right after see the new
				// value.
				editor.commit();
			}		
		}				
	}
	
	/**
	 * Broadcasts an error message as a local Intent
	 * identified by BROADCAST_PLAYLIST_ERROR. 
	 * @param filename - the file name used while saving or loading the playlist,
	 * or null if a filename is not available
	 * @param playlistID - the playlist ID or null if it is not available
	 */
	private void broadcastError(String filename, String playlistID) {
		// The status extra reads the field, so callers must set the status before calling this.
		Intent manager = new Intent();
		manager.setAction(BROADCAST_PLAYLIST_ERROR);
		manager.addCategory(Intent.CATEGORY_DEFAULT);
		manager.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			manager.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			manager.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(manager);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the worker thread, one intent at a time. A queued cancel intent would only
	 * reach here after the current work ends, so onStartCommand acts on it instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean store = false;
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			String localFile = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies when the extra is absent: 60*60*24*1000 = 86,400,000 ms, one
			// day. createLoadIntent always sets 0.
			long maxAgeInMillis = (long)intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60*60*24*1000));

			if (localFile == null || "".equals(localFile)) {
				//Without a local file nothing can be loaded.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(localFile, null);
				return;
			}
			
			// loadPlaylist sets the final status itself, and the not-loaded broadcast carries
			// whatever status it left.
			Playlist freshPlaylist = loadPlaylist(localFile, maxAgeInMillis);
			
			// Cancellation is checked before the result, so a playlist that finished loading as
			// cancel arrived is discarded.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {//Cancelled by the user or Android OS
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(localFile, null);
			} else if (freshPlaylist == null) {
				Intent mgr = new Intent();
				mgr.setAction(BROADCAST_FRESH_PLAYLIST_NOT_LOADED);
				mgr.addCategory(Intent.CATEGORY_DEFAULT);
				mgr.putExtra(EXTRA_STATUS, status.name());
				mgr.putExtra(EXTRA_FILENAME, localFile);
				localBroadcastManager.sendBroadcast(mgr);
			} else if (freshPlaylist != null) {
				Intent manager = new Intent();
				manager.setAction(BROADCAST_FRESH_PLAYLIST_LOADED);
				manager.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the send, so receivers calling getCurrentPlaylist
				// get the new one.
				currentPlaylist = freshPlaylist;
				manager.putExtra(EXTRA_FILENAME, localFile);
				manager.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
				localBroadcastManager.sendBroadcast(manager);
			}
			return;
		} 
		
		if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist original = currentPlaylist;
			Playlist expanded = null;
			
			if(original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is kept so error broadcasts after expansion still name the original playlist.
			String originalID = original.id;
			
			// Each of the four ids must name a string array resource. The default 0 is not a valid
			// resource id, and getStringArray then throws Resources.NotFoundException.
			int nameFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int nameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int nameTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				store = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources res = getResources();
				if(res != null) {
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if(expander != null) {
						String[] files = res.getStringArray(nameFilesRes);
						String[] names = res.getStringArray(nameResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(nameTypeResId);
						
						// The expander reuses the original's source URL, base URL, user agent and
						// timeout.
						expander.baseUrl = original.baseUrl;
						expander.baseUrl = original.baseUrl;
						expander.baseUrl = original.baseUrl;
						expander.baseUrl = original.baseUrl;
						
						expanded = expander.expand(
								files,
								names,
								descriptions,
								types).build();
					}
				}
			}
									
			// Cancellation during expansion wins over any built result.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalID);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(original);
				
				if (expanded != null) {
					Intent manager = new Intent();
					manager.setAction(BROADCAST_PLAYLIST_EXPANDED);
					manager.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is set before the send, so receivers see the expanded playlist
					// through getCurrentPlaylist.
					currentPlaylist = expanded;
					manager.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(manager);
				}
				
				// Saving happens after the expanded broadcast, so listeners get PLAYLIST_SAVED or
				// an error after it.
				if (store) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalID);
			}
			return;
		}
		
		if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		
		if(ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand.
			return;
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so cancel takes effect while
	 * onHandleIntent is busy. The volatile fields let the worker see the change. The cancel intent
	 * is still queued and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
