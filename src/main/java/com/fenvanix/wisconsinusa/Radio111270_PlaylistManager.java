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
 * IntentService that loads, expands and saves playlists.
 * Results are broadcast locally and the current status is stored in shared preferences.
 */
public class Radio111270_PlaylistManager extends IntentService
{
	// the list we last loaded or expanded
	private static Playlist loadedPlaylist;
	// set once a cancel request has arrived
	private volatile boolean cancelled;
	// the loader that last loaded or saved, or is in the middle of it
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * The expander for the current or last expand request; onDestroy and cancel requests stop it
	 * through this field.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Set in onCreate. Every result and error is sent only through this manager, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	// last status set; it is also persisted to shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Action codes for Intents this service can receive:
     * INTENT_ACTION_LOAD: start loading a playlist
     * INTENT_ACTION_EXPAND: start expanding the loaded playlist
     * INTENT_ACTION_CANCEL: cancel a load or expand at any point
     * INTENT_ACTION_SAVE: save last loaded/expanded playlist
	 */

	/**
	 * Prefix for all broadcast Intent actions sent out by this service
	 */
	public static String getActionPrefix() {
		// Changing this prefix changes every action and broadcast name built from it, but not the
		// extra keys, which spell out their own prefix.
		return "com.fenvanix.wisconsinusa.Radio111270.PlaylistManager.";
	}

	private static final String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Extra data keys included with Intent actions:
	 * EXTRA_FILENAME: name of file to load/save
	 * EXTRA_PLAYLIST_ID: id of current playlist
	 * EXTRA_MAX_AGE_MILLISECS: playlist will be treated as stale if older than this, defaults to a day
	 * EXTRA_FILES_RES_ID: id of string array of files to build playlist from
	 * EXTRA_TITLES_RES_ID: id of string array of titles for each file
	 * EXTRA_DESCRIPTIONS_RES_ID: id of string array of descriptions for each file
	 * EXTRA_TRACK_TYPES_RES_ID: id of string array of track types for each file
     * EXTRA_SAVE_AFTER_EXPANDING: save the result of expanding
	 */

	private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Confirm broadcast actions
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public Radio111270_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio111270_PlaylistManager");
	}

	/**
	 * Create an Intent to load a playlist
	 * 
	 * @param context
	 * @param filename file to load
	 * @return Action intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component, so the request reaches this service whatever the action string
		// is.
		Intent loadIntent = new Intent(INTENT_ACTION_LOAD, null, context, Radio111270_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept a file of any age, so a load built here is
		// never reported STALE. It also replaces the one-day default read in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, has failed, or is stale, missing or unreadable. A
	 * cancelled loader leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 * Only a fresh list is handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		fileStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileStore != null) {
            try {
				// Taken before loading, so the time spent loading does not add to the age.
				// Example: timestamp 1000 and now 5000 give an age of 4000, which is accepted for
				// any max age of 4000 or more.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled())
					return playlist;
				if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
                // A timestamp later than now gives a negative age, which counts as stale unless
                // the max age is zero or less.
                long loadAge = (now-fileStore.timestamp);
                // a max age of zero or less means any age is accepted
                if (maxAgeInMillisecs <= 0 || (loadAge >= 0 && (loadAge <= maxAgeInMillisecs)))
				{
                    playlist = fileStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
		    } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
	    ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}
	
	private static final String PREFERENCES_NAME = "com.fenvanix.wisconsinusa.Radio111270.PlaylistManager";
	/**
	 * Reads the persisted status, so callers need no service instance. Returns UNKNOWN if nothing
	 * is stored. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
    static void setLoadedPlaylist(Playlist list)
    {
    	loadedPlaylist = list;
    }

	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING. An
	 * IOException ends there too. Only a completed save broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null)
	        {
	            try { 
	                fileStore.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
	                // Skips the error status and error broadcast below.
	                return;
	            } catch (IOException ioe) {
	            	ioe.printStackTrace();
	            }
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Kept in the field and persisted. commit writes synchronously, so a readStatus right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor =prefs.edit(); 
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return the last loaded or expanded playlist, or null if there is none
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	/**
	 * is the playlist currently being _EXPANDED_ ?
	 * @return if playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return PlaylistStatus.EXPANDING == status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
		{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
		    // Requests are handled one at a time, in arrival order, on the worker thread.
		    if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Default max age of one day: 24 * 60 * 60 * 1000 = 86400000 ms.
		        long refreshMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

		        if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
		        }
		        
		        Playlist playlist = loadPlaylist(filename, refreshMillis);
		        // A cancel can arrive through onStartCommand during the load. Checking here keeps
		        // a cancelled load from replacing loadedPlaylist. Any cancelled loader or expander
		        // still referenced counts.
		        if(cancelled || ((fileStore != null && fileStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())))
		        {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
		            return;
		        }

		        if(playlist != null)
		        {
			        if (playlist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // loadedPlaylist is replaced only by a successful, uncancelled load.
			            loadedPlaylist = playlist;
			            
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
			        }
		        }
		        else
		        {
		            Intent broadcastIntent = new Intent();
		            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
		            // when the loader was cancelled.
		            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
		    }
		    else if (INTENT_ACTION_EXPAND.equals(action))
		    {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the list from the last load, the last expand, or setLoadedPlaylist. With
				// none, it ends in ERROR_EXPANDING with no id.
				Playlist playlist = Radio111270_PlaylistManager.loadedPlaylist;
		    	String playlistId = null;
		    	if (playlist != null)
		    	{
			    	playlistId = playlist.id;
			        // just get the resource ids
			    	int ptrsId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			    	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			    	int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			    	int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A save needs the flag and a non-empty filename. A null filename passes this
			        // check and is then rejected by savePlaylist with ERROR_SAVING.
			        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        
			        Resources r = getResources();
			        Playlist expanded = null;
			        
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
			        }
			        else if (playlist != null && r != null)
			        {
				        playlistBuilder = new Playlist.PlaylistExpander(playlist.id,playlist.name);
				        if (playlistBuilder != null)
				        {
					        String ptrs[] = r.getStringArray(ptrsId);
					        String titles[] = r.getStringArray(titlesId);
					        String descrs[] = r.getStringArray(descrId);
					        String types[] = r.getStringArray(typeId);
					        
					        // The expanded list keeps the source, format, type and extras of the
					        // list it was built from.
					        playlistBuilder.source = playlist.source;
					        playlistBuilder.extras = playlist.extras;
					        playlistBuilder.category = playlist.category;
					        playlistBuilder.extras = playlist.extras;
					        // this only reads from resources, no file or network io
				        	expanded = playlistBuilder.expand(ptrs, titles, descrs, types)
					         .build();
				        }
			        }
			        
			        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
					}
				    else 
			        {
				        if (expanded!=null)
				        {
				            setStatus(PlaylistStatus.EXPANDED);
				            AudioService.onPlaylistExpanded(playlist);
				            if (expanded != null)
				            {
				                Intent broadcastIntent = new Intent();
				                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// Later SAVE and EXPAND requests then work on the expanded list.
				    			loadedPlaylist = expanded;
				    			
				                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				            	broadcastManager.sendBroadcast(broadcastIntent);
				            }
				            // Runs after the EXPANDED broadcast, so the status then moves on to
				            // SAVING and then SAVED or ERROR_SAVING.
				            if (save) {
					            savePlaylist(expanded, filename);
			            	}
				        }
			            else {
				            setStatus(PlaylistStatus.ERROR_EXPANDING);
				            broadcastError(null, playlistId);
				        }
		            }
		    	}
		    	else
		    	{
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		    	}
		    }
		    else if (INTENT_ACTION_SAVE.equals(action))
		    {
				setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(Radio111270_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    }
		}
	}

	// cancel requests are handled here, before they reach the worker queue
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // with an earlier request.
        if (intent != null)
        {
	        final String action = intent.getAction();
	        if (INTENT_ACTION_CANCEL.equals(action)) {
	        	// Never reset, so every later request to this service instance is treated as
	        	// cancelled.
	        	cancelled = true;
	            if (fileStore != null)
	            {
	            	fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if(playlistBuilder != null)
	            {
	            	playlistBuilder.cancel();
	            }
	            // onDestroy then also stops any loader or expander still running.
	            stopSelf();
	        }
        }
        // The cancel intent is still queued and reaches onHandleIntent, which has no branch for
        // it.
        return super.onStartCommand(intent,flags,startId);
    }
}
