/*
 * Runs playlist load, expand and save jobs as an IntentService, so each request intent is handled
 * one at a time on a worker thread through onHandleIntent. Every step of a job writes a
 * PlaylistStatus both to a field and to SharedPreferences, which lets the static readStatus
 * helpers report progress to other components. The playlist in use is held in a static field that
 * a load sets, an expand reads and replaces, and a save writes out. Results go back as local
 * broadcasts. A cancel intent is handled at once on the main thread in onStartCommand, while a job
 * may still be running.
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

public class Radio111243_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Mirror of the last persisted status; broadcastError reads it, so it must be set before an
	 * error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set only by a cancel intent and never cleared in this instance; load and expand check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; loads and successful expansions replace it,
	 * and expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	public Radio111243_PlaylistManager() {
		super("Radio111243_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, which turns the staleness check off; when the extra is
	 * absent instead, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or exceptions. If the loader fails, the status is
	 * ERROR_LOADING; if it is cancelled, the status is left unchanged (still LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;

		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load so the age is measured from when the request began, not from
				// when reading finished.
				long nowMilliSecs = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// A cancelled load returns with the status still LOADING, so onHandleIntent can
				// tell a cancel apart from a failure by asking the loader.
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					if ( !playlistFile.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
				
				// Compute the age of the playlist in milliseconds
				long v2PlaylistAgeMilliSecs = nowMilliSecs - playlistFile.timestamp;
				
				// If the loaded file is older than the max age, the
				// max age has been specified (> 0, i.e. enabled), 
				// and either the age computation came out non-sensical 
				// (i.e. negative) or the loaded file is older than
				// the maximum age, we don't want to use it
				if ( (maxAgeMilliSecs > 0) &&
					 ( (v2PlaylistAgeMilliSecs < 0) || 
					   (v2PlaylistAgeMilliSecs > maxAgeMilliSecs)) ) {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds max and the playlist is dropped; a timestamp in the future gives a
					// negative age and is also dropped.
					setStatus(PlaylistStatus.STALE); 
					return null;
				}
	
				pl = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException ex) {
				// Caught before IOException because FileNotFoundException is a subclass of it and
				// would otherwise never reach this branch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Static so other components can ask for progress without a service instance; it reads the
	 * same preferences file that setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager",
				MODE_PRIVATE);
        // With no stored status yet, UNKNOWN is returned.
        if ( (prefs != null) && (prefs.contains("STATUS")) )
        {
        	plStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
        }
        
        return( plStatus );
	}
	
	public static String getPrefix() {
		return( PREFIX );
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Radio111243_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING with a broadcast; on success it ends with
	 * SAVED and a saved broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || 
			 ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling the loader while it writes.
		setStatus(PlaylistStatus.SAVING);
		
		// Create playlist file instance
		playlistFile = new PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			// Save playlist to file
			playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
			// Broadcast that playlist has been saved successfully
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
			
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus on another thread right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager",
				MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null)
	        {
		        ed.putString("STATUS", status.name());
		        ed.commit();
	        }
        }
	}
	
	/**
	 * Each error broadcast carries the current status name; filename and id are added only when
	 * given, so receivers must allow either to be missing.
	 */
	private void broadcastError(String plFilename, String plId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (plFilename != null) {
			intent.putExtra(EXTRA_FILENAME, plFilename);
		}
		if (plId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return Radio111243_PlaylistManager.loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return( PlaylistStatus.EXPANDING == readStatus(ctx) );
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus plStatus = readStatus(ctx);
   
		return (PlaylistStatus.LOADING == plStatus || 
				PlaylistStatus.EXPANDING == plStatus );
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus plStatus = readStatus(ctx);
   
		return (PlaylistStatus.SAVING == plStatus || 
				PlaylistStatus.EXPANDING == plStatus );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Set the state of the playlist file loader so it
		// can cancel any in-progress loading or saving
		if ( (status != PlaylistStatus.SAVING) &&
			 (playlistFile != null) && 
		     ( playlistFile.isRunning() || playlistFile.isPending() ) ) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( (expander != null) && 
			 ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; LOAD, EXPAND and SAVE each end in a status and a broadcast, and
	 * any other action, CANCEL included, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 1 day (24 hours * 60 minutes * 60 seconds * 1000 milliseconds)
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if ( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
			    // Returns null on stale, missing, failed or cancelled loads, with status set as
			    // the loadPlaylist comment describes.
			    Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
			    
			    // The job counts as complete only if neither the service flag, the loader nor an
			    // expander from an earlier job reports a cancel.
			    if ( !cancelled && 
			    	 ( (this.playlistFile == null) || !this.playlistFile.isCancelled() ) &&
			    	 ( (this.expander == null) || !this.expander.isCancelled() ) ) { // Loading complete
	           	    if (pl != null) { // Loading succeeded
	           	    	if (pl != null) {
	           	    		// Send intent to main thread to indicate that the 
		       	    		// requested playlist has successfully been loaded
		       				Intent intent1 = new Intent();
		       				intent1.setAction(ACTION_PLAYLIST_LOADED);
		       				intent1.addCategory(Intent.CATEGORY_DEFAULT);
		       				// Stored before the broadcast so a receiver can read it at once
		       				// through getLoadedPlaylist.
		       				Radio111243_PlaylistManager.loadedPlaylist = pl;
		       				intent1.putExtra(EXTRA_FILENAME, filename);
		       				intent1.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		       				localBroadcastManager.sendBroadcast(intent1);
	           	    	}
			       		
						return;
					} else {
		            	// Send intent to main thread to indicate that the 
		            	// requested playlist has NOT successfully been loaded
	    				Intent intent1 = new Intent();
	    				intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				intent1.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
	    				// also ERROR_LOADING if the loader itself failed.
	    				intent1.putExtra(EXTRA_STATUS, status.name());
	    				intent1.putExtra(EXTRA_FILENAME, filename);
	    				localBroadcastManager.sendBroadcast(intent1);
	    				return;
					}
			    } else { // Not complete
		    		// Overwrites the LOADING status that a cancelled loader leaves behind.
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
			    }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist to expand is the one currently held by the manager
				Playlist plToExpand = Radio111243_PlaylistManager.loadedPlaylist;
				// Expansion needs a playlist already loaded into the static field.
				if (plToExpand == null) {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    
		    		// Send intent to main thread to indicate that 
				    // expansion failed to commence due to not having 
				    // valid input playlist object
		    		broadcastError(null, null);
		    		return;
				}
				// Kept now because a successful expansion replaces loadedPlaylist, yet broadcasts
				// still name the input id.
				String plId = plToExpand.id;
				
				// These must name string-array resources, since getStringArray throws for an id it
				// cannot find.
				int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off; a null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = ( ("".equals(filename) ? false : true) &&
					       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
				
				Playlist expandedPlaylist = null;
				
				if (this.cancelled) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				    
			    	// Send intent to main thread to indicate that 
				    // expansion was cancelled
		    		broadcastError(null, plToExpand.id);
		    		return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread during expand.
						this.expander = new PlaylistExpander(plToExpand.id, plToExpand.name);
			            if (this.expander != null) {
		                    String [] expandedFiles = res.getStringArray(filesResid);
		                    String [] expandedTitles = res.getStringArray(titlesResid);
		                    String [] expandedDescriptions = res.getStringArray(descriptionsResid);
		                    String [] expandedTypes = res.getStringArray(typesResid);
		                    
		                    // Set default (loaded) parameters as defined by the loaded playlist
		                    this.expander.baseUrl = plToExpand.baseUrl;
		                    this.expander.baseUrl = plToExpand.baseUrl;
		                    this.expander.baseUrl = plToExpand.baseUrl;
		                    this.expander.baseUrl = plToExpand.baseUrl;
		                    
		                    expandedPlaylist = this.expander.expand(expandedFiles, expandedTitles, expandedDescriptions, 
		 		    	                                       expandedTypes).build();
			            }
					}				
				}

			    // Cancellation is checked before success, so a cancelled expander is reported as
			    // cancelled even if build returned a playlist.
			    if ( (this.expander != null) &&
			    	 (this.expander.isCancelled()) ) { // Playlist expansion cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	
			    	// Send intent to main thread to indicate that 
					// playlist expansion was cancelled
		    		broadcastError(null, plId);
		    		return;
			    } else if (expandedPlaylist != null) { // Expansion succeeded
			    	setStatus(PlaylistStatus.EXPANDED);
			    	
			    	// AudioService is passed the input playlist, not the expanded one.
			    	AudioService.onPlaylistExpanded(plToExpand);			    	

					if (expandedPlaylist != null) {
						// Send intent to main thread to indicate that 
						// playlist expansion has completed successfully
	    				Intent intent1 = new Intent();
	    				intent1.setAction(ACTION_PLAYLIST_EXPANDED);
	    				intent1.addCategory(Intent.CATEGORY_DEFAULT);
	    				Radio111243_PlaylistManager.loadedPlaylist = expandedPlaylist;
	    				intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				localBroadcastManager.sendBroadcast(intent1);
					}
		    		
					// Playlist expanded successfully, save it if we need to
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
		    		return;
			    } else { // Expansion failed
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);

			    	// Send intent to main thread to indicate that 
					// expansion failed
		    		broadcastError(null, plId);
		    		return;
			    }
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist, which also handles a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist plToSave = Radio111243_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(plToSave, filename);
				
				return;
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {  
		    	this.cancelled = true;
		    	if (this.playlistFile != null) {
		    		this.playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (this.expander != null) {
		    		this.expander.cancel();
		    	}
		    	stopSelf();
		    }
	    }
	    // The cancel intent is still passed on and queued; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Request actions handled by onHandleIntent, plus CANCEL, which onStartCommand acts on.
	 */
	public static final String ACTION_LOAD = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.SAVE";
	
	/**
	 * Local broadcast actions sent back to the app; each carries EXTRA_* values as set in the code
	 * above.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";

	/**
	 * Shared start of the preference file name and of the action strings; getPrefix returns it.
	 */
	public static final String PREFIX = "com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.";
}
