package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 * */
public class Radio111266_PlaylistManager extends
	IntentService {

	private static final String PACKAGE = "com.fenvanix.wisconsinusa.Radio111266";
	
	// Constant for naming the Intent actions and their associated Intent extras.
	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX +  "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX +  "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX +  "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX +  "CANCEL";
	
	// The extras are named without the Radio111266 part.
	private static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Constants for naming the Intent broadcasts initiated by this IntentService.
	private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";
	
    // Name of the broadcast Intent action that indicates a Playlist has been loaded.
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    // Name of the broadcast Intent action that indicates a Playlist has been expanded.
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    // Name of the broadcast Intent action that indicates a Playlist has been saved.
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    // For broadcasting errors out of various methods. 
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";
	
	// Constants to reference intent extras sent with above broadcasts. 
	private static final String EXTRA_PREFIX_BROADCASTS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
			
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_BROADCASTS + "PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX_BROADCASTS + "STATUS";

	// Name of the shared preferences file that holds the status.
	private static final String PREFS_PREFIX = PACKAGE + ".PlaylistManager";

	/**
	 * Holds the enum constant's name; readStatus() parses it with valueOf(), which throws
	 * IllegalArgumentException if a stored name no longer matches a PlaylistStatus constant.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	// Local Broadcast Manager to send a Broadcast within an application.
	private LocalBroadcastManager broadcaster;
	
	// Loader used for the current load or save.
	private volatile Playlist.PlaylistLoader playlistStore;
	
	// Reference to the current Playlist to Expand.
	private static Playlist currentPlaylist;
	
	// Reference to the Expander thread for cancelling. 
	private volatile Playlist.PlaylistExpander expander;
	
	// Flags indicating a need to cancel.
	private volatile boolean cancelled;
	
	// Keeps track of the state of the Playlist Manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio111266_PlaylistManager() {
        super("Radio111266_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel an unfinished load unless a save is in progress, so the save can finish.
    	if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}
    	// Stop any running expansion.
    	if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
            	expander.cancel();
            }
    	}
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or EXPAND
     * that onHandleIntent() is still working on.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel any background loader thread currently running.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Nothing in this class resets this flag, so later LOAD and EXPAND requests
    			// handled by the same instance report cancelled.
    			cancelled = true;
        		if (playlistStore != null) {
        			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
    			this.stopSelf();
    		}
    	}
        // The CANCEL intent is still queued; onHandleIntent() receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Handles LOAD, EXPAND and SAVE requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        String action = intent.getAction();
        // Load the Playlist from the given file.
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; 0 or less turns off the staleness
			// check in loadPlaylist().
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    		if (cancelled ||
    			(playlistStore != null && playlistStore.isCancelled()) ||
    			(expander != null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
	    	} else {
	    		if (playlist != null) {
	    			// Broadcast that the Playlist has been loaded.
	    			if (playlist != null) {
		    	        Intent broadcastIntent = new Intent();
		    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        // Set only on a successful load, so a later EXPAND works on the last
		    	        // playlist that loaded.
		    	        currentPlaylist = playlist;
		    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	        broadcaster.sendBroadcast(broadcastIntent);
	    			}
	    		} else {
	    			// Nothing was loaded.
        	    	Intent broadcastIntent = new Intent();
        	    	// EXTRA_STATUS says why nothing was loaded, for example STALE or NOT_FOUND.
        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	    	broadcaster.sendBroadcast(broadcastIntent);
	    		}
	    	}
			// Start expanding the playlist. 
    	} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = currentPlaylist;
    		if (playlist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
			String playlistId = playlist.id;
			// Each id must name a string-array resource; 0 is never a valid resource id, so
			// getStringArray() throws Resources.NotFoundException for a missing extra.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
			if (!"".equals(saveFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
        	if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    			playlist = null;
    			return;
	    	} else {
	    		// Expand the current Playlist.
	    		playlist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);
	    	}
    		// A cancelled expansion leaves currentPlaylist unchanged and sends no EXPANDED
    		// broadcast.
    		if (expander != null && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
	    		return;
    		}
    		if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// Hand the previous playlist to the AudioService.
    	  	  	AudioService.onPlaylistExpanded(currentPlaylist);
    			// If Playlist is expanded, broadcast that fact.
    			if (playlist != null) {
    				Intent intent2 = new Intent();
    				intent2.setAction(Radio111266_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    				intent2.addCategory(Intent.CATEGORY_DEFAULT);
    				// Replaced only after AudioService has been given the previous playlist above;
    				// swapping the order would hand it the new one.
    				currentPlaylist = playlist;
    				intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        broadcaster.sendBroadcast(intent2);
    			}
    			// The save follows the EXPANDED broadcast, so listeners see EXPANDED before SAVING
    			// or SAVED.
    			if (saveAfterExpanding) {
    				savePlaylist(playlist, saveFilename);
    			}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    		// Start saving a playlist. 
    	} else if (ACTION_SAVE.equals(action)) {
			// onDestroy() checks for SAVING and then leaves the loader running, so a save is not
			// cut off.
			setStatus(PlaylistStatus.SAVING);
    		Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// currentPlaylist may be null; savePlaylist() turns that into ERROR_SAVING.
    		savePlaylist(playlist, filename);
    		// Cancelling is handled in onStartCommand(). 
    	} else if (ACTION_CANCEL.equals(action)) {
    	
    	}
    }

    /*
     * Loads the Playlist saved in the given file; a file older than maxAgeMillis is stale.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A fresh loader each time; a cancel only reaches the most recent one.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Captured before loading, so time spent reading the file doesn't count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return playlist;
				long age = now - playlistStore.timestamp;
				// Example: maxAgeMillis 86,400,000 (one day) and a save 90,000,000 ms ago gives
				// STALE. A negative age, meaning the save time is after now, is also treated as
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh playlists.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
    			// This catch must come before the IOException one, because FileNotFoundException
    			// is a subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Saves the given Playlist to the named file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			// Broadcast that the playlist has been saved.
    	        Intent intent = new Intent();
    	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.putExtra(EXTRA_FILENAME, filename);
    	        broadcaster.sendBroadcast(intent);
    	        // Returning here keeps the error status and broadcast below for failures only.
    	        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
	
	/*
	 * Invoke playlistExpander to expand the current playlist.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = currentPlaylist;
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Resources r = getResources();
			if (r == null) return null;
			// Stored in the field before expand() runs, so onStartCommand() and onDestroy() can
			// cancel it while it runs.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
				String[] fileNames = r.getStringArray(filesResId);
				String[] trackTitles = r.getStringArray(titlesResId);
				String[] trackDescriptions = r.getStringArray(descriptionsResId);
				String[] trackTypes = r.getStringArray(trackTypesResId);
					// Copy the playlist's attributes to the expander.
					// Playlist has no author or genre (never set, always null): not copied.
					expander.author = playlist.author;
					expander.description = playlist.description;
					expander.imageUrl = playlist.imageUrl;
					expander.category = playlist.category;
					expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();					
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Persisted so the static readers can see the state from any component. commit() writes
	 * synchronously, so readStatus() afterwards returns this value.
	 */
	private void setStatus(PlaylistStatus playlistState) {
		status = playlistState;
        SharedPreferences props = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (props != null) {
            SharedPreferences.Editor editor = props.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, playlistState.name());
                editor.commit();
            }
        }
	}
	
	/*
	 * Broadcasts errors that occur while loading, expanding, or saving.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(Radio111266_PlaylistManager.BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the status current at the moment of the call, which tells receivers which step
    	// failed.
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
	}
	
	/**
     * Builds a LOAD intent according to the given parameters.
     *
     * @param context A context for this intent service.
     * @param filename Name of the file to load.
     * @return The constructed Intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent =
        	new Intent(ACTION_LOAD, null, context, Radio111266_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load from this intent accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. The value persists after the service
     * stops, so it reflects the last setStatus() call.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistState = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		playlistState = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistState;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistState = readStatus(context);
        return playlistState == PlaylistStatus.LOADING || playlistState == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus playlistState = readStatus(context);
        return playlistState == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistState = readStatus(context);
        return playlistState == PlaylistStatus.SAVING || playlistState == PlaylistStatus.EXPANDING;
    }
    
	public static String getActionPrefix() {
		// This prefix stops before the "action." part used by the action names.
		return PACKAGE + ".PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
