/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is written to shared preferences, where readStatus and the is...
 * helpers can poll it. Load accepts a file through Playlist.PlaylistLoader only if its timestamp
 * is within the requested age. Expand builds a new playlist from four string-array resources plus
 * the loaded playlist's id, name and base URL, and save writes a playlist to a file. The static
 * loadedPlaylist passes results from load to expand and save, outcomes go out as local broadcasts,
 * and CANCEL is acted on in onStartCommand on the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111250_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this field, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read and change it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request; checked after loading finishes and before expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance that loaded it and is what later
	 * EXPAND and SAVE requests work on.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
    public Radio111250_PlaylistManager() {
        super("Radio111250_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist file.
     * 
     * @param context the context
     * @param filename the playlist file name
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 is treated by loadPlaylist as no age limit, unlike the 86400000 ms (24
        // × 60 × 60 × 1000, one day) default used when the extra is missing.
        Intent pmgrIntentLoad = new Intent("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.LOAD",
        		null, context, Radio111250_PlaylistManager.class);
        pmgrIntentLoad.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        pmgrIntentLoad.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return pmgrIntentLoad;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. The status
     * left behind tells most of these apart; failed gives ERROR_LOADING, cancelled leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        
        // Create the PlaylistLoader and load the playlist if it's up-to-date.
    	fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
        	try {
        		// Taken before load so the cache age is measured from when the request started,
        		// not from when reading ended.
        		long start = System.currentTimeMillis();
        		fileTask.load(this, filename);
        		// A cancelled load sets no status here and returns null; onHandleIntent then sees
        		// isCancelled and records CANCELLED_LOADING.
        		if (!fileTask.isCancelled()) {
        			if (!fileTask.hasFailed()) {
				    	// Example: maxAge 86400000 and a timestamp 1000 ms before start gives
				    	// cacheAge 1000, which is accepted; a timestamp later than start gives a
				    	// negative age and is STALE; maxAge 0 or below skips both checks.
				    	long cacheAge = start - fileTask.timestamp;
				    	if ((maxAge <= 0) || ((cacheAge >= 0) && (cacheAge <= maxAge))) {
				    		// Create a playlist from the playlist file.
 				    		playlist = fileTask.getPlaylist(this);
 				    		setStatus(PlaylistStatus.FRESH);
 				    		// AudioService is told before onHandleIntent stores the playlist in
 				    		// loadedPlaylist and broadcasts PLAYLIST_LOADED.
 				    		AudioService.onPlaylistLoaded(playlist);
				    	} else {
				    		// Playlist file is too old.
				    		setStatus(PlaylistStatus.STALE);
				    	}
        			} else {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		}
        	} catch (FileNotFoundException ex) {
        		// This catch must come before the IOException one, since FileNotFoundException is
        		// its subclass and would otherwise be reported as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ex) {
        		ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String prefs = "com.fenvanix.wisconsinusa.Radio111250.PlaylistManager";
    	// Mode 0 is Context.MODE_PRIVATE; the name and the STATUS key must match those written by
    	// setStatus.
    	SharedPreferences sp = cw.getSharedPreferences(prefs, 0);
    	if ((sp != null) && sp.contains("STATUS")) {
    		String sname = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// Enum.valueOf throws IllegalArgumentException if the stored text is not a
    		// PlaylistStatus constant name.
    		status = PlaylistStatus.valueOf(sname);
    	}
    	return status;
    }
    
    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
    	return "com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.";
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last setStatus even after the service
     * instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void savePlaylist(Playlist playlist, String pathname) {

    	boolean error = false;
    	
    	// A null playlist, null path or empty path skips saving and falls through to ERROR_SAVING
    	// with an error broadcast carrying the given path.
    	if ((playlist != null) && (pathname != null) && (!"".equals(pathname))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Stored in fileTask so onDestroy can see it, but onDestroy does not cancel while
    		// status is SAVING.
    		fileTask = new Playlist.PlaylistLoader(playlist);
    		if (fileTask != null) {
    			try {
    				fileTask.save(this, pathname);
    				setStatus(PlaylistStatus.SAVED);
    				Intent bcastIntent = new Intent();
    				bcastIntent.setAction(
    						"com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", pathname);
    				// Broadcast playlist saved notification.
    				broadcastManager.sendBroadcast(bcastIntent);
    			} catch (IOException ex) {
    				ex.printStackTrace();
    				error = true;
    			}
    		} else {
    			return;
    		}
    	} else {
    		error = true;
    	}
    	
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathname, null);
		}
    }
    
    /**
     * commit writes synchronously, so a readStatus on another thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	String prefs = "com.fenvanix.wisconsinusa.Radio111250.PlaylistManager";
    	SharedPreferences sp = getSharedPreferences(prefs, 0);
    	if (sp != null) {
    		SharedPreferences.Editor ed = sp.edit();
    		if (ed != null) {
    			ed.putString("STATUS", status.name());
    			ed.commit();
    		}
    	}
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first;
     * filename and playlistID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(
				"com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		// Broadcast error notification
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is ready for every send
		// in onHandleIntent and savePlaylist.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a pending or running load and any expansion when the service is destroyed; a save in
	 * progress is left to finish.
	 */
	@Override
    public void onDestroy() {
    	// Cancel the playlist file loading task if in progress
    	if ((status != PlaylistStatus.SAVING) &&
    			(fileTask != null) &&  (fileTask.isPending() || fileTask.isRunning())) {
    		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    			
    	}
    	// Cancel the playlist expander if in progress
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
     * Handle incoming request intents.
     * 
     * @param intent the incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
    	// IntentService calls stopSelf itself once the queue is empty.
    	if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.LOAD".equals(action)) {
            	//
            	// Load the playlist if it is not too old.
            	//
            	setStatus(PlaylistStatus.LOADING);
            	// Status is already LOADING at this point, so an early exit for an empty name is
            	// seen by pollers as a move to ERROR_LOADING.
            	String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
            	long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			86400000L);
            	// A null or empty filename is rejected before any loader is created.
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked before the result, so a cancelled request broadcasts an
            	// error even if a playlist came back; expander may still be set by an earlier
            	// EXPAND request.
            	if (cancelled ||
                		((fileTask != null) && fileTask.isCancelled()) ||
                		((expander != null && expander.isCancelled()))) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
            		//
            		// A playlist was loaded.
            		//
            		if (playlist != null) {
            			// Broadcast playlist loaded notification
        				Intent bcastIntent = new Intent();
        				// loadedPlaylist is assigned before sending, so receivers of
        				// PLAYLIST_LOADED can read it through getLoadedPlaylist.
        				bcastIntent.setAction(
        						"com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Notify playlist is loaded.
        				loadedPlaylist = playlist;
        				bcastIntent.putExtra(
        						"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        				bcastIntent.putExtra(
        						"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        				broadcastManager.sendBroadcast(bcastIntent);
            		}
        			return;
            	}
            	
        		//
        		// Playlist was not loaded.
        		//
				// Broadcast playlist not loaded notification
				Intent bcastIntent = new Intent();
				// Reached when loadPlaylist returns null without cancellation.
				bcastIntent.setAction(
						"com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS carries the reason, such as STALE or NOT_FOUND. A loader that failed
				// without throwing leaves ERROR_LOADING.
				bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
				bcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcastIntent);
            } else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.EXPAND".equals(action)) {
            	//
            	// Expand the loaded playlist and optionally save it.
            	//
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// A local copy keeps this request working on one playlist even if
            	// setLoadedPlaylist replaces the static field meanwhile.
            	Playlist loadedPlaylistTemp = loadedPlaylist;
            	if (loadedPlaylistTemp == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Captured for the error broadcasts, which report the id of the playlist being
            	// expanded.
            	String playlistID = loadedPlaylistTemp.id;
            	// Get the resource IDs of the arrays used for expansion.
                int filesResID = intent.getIntExtra(
                		"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
                		0);
                // All four resource ids default to 0 when missing, and Resources.getStringArray
                // throws Resources.NotFoundException for id 0, so callers must supply every one.
                int titlesResID = intent.getIntExtra(
                		"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
                		0);
                int descriptionsResID = intent.getIntExtra(
                		"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                		0);
                int trackTypesResID = intent.getIntExtra(
                		"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                		0);
            	// Get save options for playlist file.
            	String filename = intent.getStringExtra(
            			"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
            	// Saving needs SAVE_AFTER_EXPANDING set to true; a null filename passes this check
            	// and is then rejected by savePlaylist with ERROR_SAVING.
            	boolean save = !"".equals(filename) &&
            			intent.getBooleanExtra(
            					"com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            					false);

            	// A CANCEL that arrived before expansion starts stops here without building an
            	// expander.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedPlaylistTemp.id);
            		return;
            	} else {
            		Resources res = getResources();
            		if (res != null) {
            			expander = new Playlist.PlaylistExpander(
            					loadedPlaylistTemp.id, loadedPlaylistTemp.name);
                		if (expander != null) {
                			// The four arrays are passed to expand in files, titles, descriptions,
                			// track types order.
                			String files[] = res.getStringArray(filesResID);
                			String titles[] = res.getStringArray(titlesResID);
                			String descriptions[] = res.getStringArray(descriptionsResID);
                			String trackTypes[] = res.getStringArray(trackTypesResID);
                			// Copy the loaded playlist's settings.
                			expander.baseUrl = loadedPlaylistTemp.baseUrl;
                			expander.baseUrl = loadedPlaylistTemp.baseUrl;
                			expander.baseUrl = loadedPlaylistTemp.baseUrl;
                			expander.baseUrl = loadedPlaylistTemp.baseUrl;
                			
                			playlist = expander.expand(
                					files, titles, descriptions, trackTypes).build();
                		}
            		}
            	}
            	
            	// A cancel during expand wins over any result, so the built playlist is dropped
            	// and loadedPlaylist keeps the old one.
            	if ((expander != null) && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistID);
            		return;
            	}
            	
            	if (playlist != null) {
            		
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService receives the playlist as it was before expansion;
            		// loadedPlaylist is replaced only below.
            		AudioService.onPlaylistExpanded(loadedPlaylistTemp);
            		
            		if (playlist != null) {
            			// Broadcast playlist expanded notification
        				Intent bcastIntent = new Intent();
        				// Receivers of PLAYLIST_EXPANDED find the expanded playlist through
        				// getLoadedPlaylist, since it is stored before sending.
        				bcastIntent.setAction(
        						"com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Notify playlist finished expansion.
        				loadedPlaylist = playlist;
        				bcastIntent.putExtra(
        						"com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        				broadcastManager.sendBroadcast(bcastIntent);
            		}
            		
            		if (save) {
                    	// Runs on the same worker thread after the broadcast, so status moves
                    	// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    	savePlaylist(playlist, filename);
            		}
                	
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistID);
            	}
            } else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again when its inputs are valid; with bad inputs status
            	// goes straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(
            			"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
            	// Saves whatever the static field holds at this moment, which may be null if
            	// nothing was loaded.
            	savePlaylist(Radio111250_PlaylistManager.loadedPlaylist, filename);
            } else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.CANCEL".equals(action)) {

            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each request arrives, before queued work is handled, which is
		// why CANCEL can reach a load or expansion already running on the worker thread.
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.CANCEL".equals(action)) {

            	// Cancel all work in progress.
            	cancelled = true;
            	
            	// Cancel the playlist file loading if in progress.
            	if (fileTask != null) {
            		// Sets the loader state directly; loadPlaylist and onHandleIntent later see it
            		// through isCancelled.
            		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    			
            	}
            	
            	// Cancel the playlist expander if in progress.
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stop the service.
            	stopSelf();
            }
		}
		// The CANCEL intent is still queued by the superclass even after stopSelf; onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
