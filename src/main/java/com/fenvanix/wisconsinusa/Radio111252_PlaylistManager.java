/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the task by the intent action. Progress is kept in the volatile status field and also
 * written to a private SharedPreferences key "STATUS", so other components can query it through
 * readStatus and the is... helpers without a reference to the service. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error). The latest playlist lives in the static
 * currentPlaylist, which expand and save read, so an expand needs a prior successful load or a
 * call to setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, so
 * they can flag work that is already running before the queue reaches them.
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
 * PlaylistManager is a service specific to instances of Radio111252.
 * It provides background processing of several potentially lengthy
 * tasks related to playlists:
 * - loading or creating a master playlist from a local file cache
 * - expanding a loaded/created playlist into a full playlist
 * - saving an expanded playlist
 */

public class Radio111252_PlaylistManager extends IntentService {

	private static final String NAME_BASE = "com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.";
	private static final String ACTION_BASE = NAME_BASE+"action.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE+"LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE+"EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE+"SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";
	
	/**
	 * Preferences file that persists the status so it can be read from outside this service
	 * instance.
	 */
	private static final String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111252.PlaylistManager";

	// Constants for inter-process communication.
	private static final String EXTRA_BASE = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE+"STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_BASE = NAME_BASE+"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

	/**
	 * Static so the playlist outlives each service instance; the service stops itself when its
	 * queue empties, but this value stays for the life of the process.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for every later intent handled by the same instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
	 * task the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio111252_PlaylistManager() {
		super("Radio111252_PlaylistManager");
	}

	public static String getActionPrefix() {
		return NAME_BASE;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any cached file is accepted;
	 * without the extra, onHandleIntent would use 86400000 ms (24 h).
	 */
	static Intent createLoadIntent (Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio111252_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, and the status tells which; on
	 * cancel the status is left unchanged here and the caller sets it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// Taken before loading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this,filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with maxAgeMillis 86400000 and a timestamp 25 h old, ageMillis is 90000000,
			// which exceeds the limit and gives STALE; a timestamp in the future makes ageMillis
			// negative and is also treated as stale.
			long ageMillis = now - loader.timestamp;
			
			if (maxAgeMillis > 0 && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sets currentPlaylist and sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast;
	 * otherwise wraps the playlist in a loader to write it, and announces success with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		// SAVING is set before the loader is stored, so onDestroy sees SAVING and leaves this save
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this,filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		
		Intent savedIntent = new Intent();
		savedIntent.setAction(Radio111252_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);	        
		savedIntent.putExtra(Radio111252_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
		
	}
	
	/**
	 * Reports the current status name, so callers must call setStatus before this to send the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);	
		
	}
	
	/**
	 * Uses commit rather than apply, so the value is on disk before the caller goes on and
	 * readStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
		    	edit.putString("STATUS", newStatus.name());
		    	edit.commit();
	    	}
		}
		
	}

	/**
	 * Gives UNKNOWN when the key was never written; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}
	
	/**
	 * True while a load or expand is in progress, judged from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus statusNow = readStatus(context);
		return (statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus statusNow = readStatus(context);
		return (statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING);

	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus statusNow = readStatus(context);
		return (statusNow == PlaylistStatus.EXPANDING);	
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast in the handlers goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so a save
		// is not cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
	 * task that is already running; the cancel intent is still passed on and later ignored by
	 * onHandleIntent.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after the load so a cancel that came in meanwhile wins over the result
				// and replaces whatever status loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}

				if (playlist == null) {

					Intent unsuccessfulIntent = new Intent();
					unsuccessfulIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					unsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);	        
					// Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
					// receivers can tell why nothing was loaded.
					unsuccessfulIntent.putExtra(EXTRA_STATUS, status.name());
					unsuccessfulIntent.putExtra(EXTRA_FILENAME,filename);
					broadcaster.sendBroadcast(unsuccessfulIntent);	

					return;
				}
				
				if (playlist != null) {

					Intent successfulIntent = new Intent();
					successfulIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successfulIntent.addCategory(Intent.CATEGORY_DEFAULT);	        
					// Set before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					successfulIntent.putExtra(EXTRA_FILENAME, filename);
					successfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(successfulIntent);					
					
				}
				
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the skeleton from an earlier load.
				Playlist playlistSkeleton = Radio111252_PlaylistManager.currentPlaylist;
				String playlistId;
				Playlist playlistExpanded = null;
				if (playlistSkeleton == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlistSkeleton.id;
				}

				// Each id must name a string array resource; getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// False for an empty filename; a null filename passes this test and savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = 
						(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					playlistExpanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistSkeleton.id);
					return;
				} else {
					if (playlistSkeleton != null) {
						Resources playlistData = getResources();
						if (playlistData != null) {
						
							expander = new Playlist.PlaylistExpander (playlistSkeleton.id, playlistSkeleton.name);
							if (expander != null) {
								
								String[] files = playlistData.getStringArray(filesResId);
								String[] titles = playlistData.getStringArray(titlesResId);
								String[] descriptions = playlistData.getStringArray(descriptionsResId);
								String[] trackTypes = playlistData.getStringArray(trackTypesResId);
								expander.category = playlistSkeleton.category;
								expander.extras = playlistSkeleton.extras;
								expander.source = playlistSkeleton.source;
								expander.extras = playlistSkeleton.extras;
								// The four arrays are passed in this order; the expander's build
								// produces the full playlist.
								playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
								
							} else {
								playlistExpanded = null;
							}
						}
					}
				}

				// onStartCommand cancels the expander from the main thread, so this check after
				// expand catches a cancel made during expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
				
				if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistSkeleton);					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
				
				if (playlistExpanded != null) {

					Intent successfulIntent = new Intent();
					successfulIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					successfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the skeleton means a later SAVE writes the expanded playlist.
					currentPlaylist = playlistExpanded;
					successfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
					broadcaster.sendBroadcast(successfulIntent);					
					
				}

				// Runs on the same worker thread after the expanded broadcast, so the status moves
				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlistExpanded, filename);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}
	
}
