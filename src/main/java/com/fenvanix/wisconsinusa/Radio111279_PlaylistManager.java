package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading the playlist from storage, expanding the playlist track data from 
 * resources, and saving the playlist to storage. As an {@link IntentService} it does this 
 * work on a worker thread and reports the results through local broadcasts.
 */
public class Radio111279_PlaylistManager 
extends IntentService {
	
	// LOCAL CLASS DATA

	private final static String ACTION_PREFIX = 
			"com.fenvanix.wisconsinusa.Radio111279.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, without the "Radio111279." part, so extra keys
	 * must always be built from EXTRA_PREFIX and never from ACTION_PREFIX.
	 */
	private final static String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.";
	/**
	 * Preferences file written by setStatus and read by readStatus; both must use this name for
	 * other components to see the status.
	 */
	private final static String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111279.PlaylistManager";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Shared-preferences key under which the current {@link PlaylistStatus} is stored, so that
	 * other objects in this package can check what this service is doing.
	 */
	private final static String STATUS_KEY = "STATUS";

	/**
	 * The loader object of the current load or save, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * If the service is expanding a playlist the expander object is recorded here.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never cleared, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * For broadcasting playlist events and error events.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster; 

	/**
	 * Mirrors the last value given to setStatus. broadcastError and the 'not loaded' broadcast
	 * send this value, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	
	// STATIC DATA

	/**
	 * The current playlist, shared within this package. 
	 */
	private static Playlist sharedPlaylist;


	// LOCAL CLASS METHODS
	
	/**
	 * PlaylistManager is a subclass of {@link IntentService}.
	 */
	public Radio111279_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio111279_PlaylistManager");
	}
	
	/**
	 * Utility method that returns an intent suitably prepared for sending to this service
	 * with {@link #startService(Intent)}. The intent's action is preset with 
	 * {@link #ACTION_LOAD}, the {@code filename} is preset with the passed-in value and the 
	 * max age is 0, so the playlist is loaded whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio111279_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off. The 24-hour default in onHandleIntent applies
		// only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Loads the playlist stored under {@code filename} and returns it. Returns {@code null} if 
	 * the loader was cancelled or failed, if the stored playlist is older than 
	 * {@code maxAgeMilliSecs} (status 'STALE'), if no file was found (status 'NOT_FOUND') or 
	 * if an error occurred (status 'ERROR_LOADING').
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays as the caller set it (LOADING); on failure without an
				// exception it becomes ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// A max age of zero or less accepts any age. A negative age, meaning modified
					// after 'now', is treated as stale. Example: with a max age of 86,400,000 and
					// a file 2 hours old, the age is 7,200,000, so the playlist is fresh.
					if (maxAgeMilliSecs <= 0  || (age >= 0  &&  age <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Read the status of this component from the shared preferences of the passed-in context. 
	 * If no status is stored, the value 'UNKNOWN' will be returned.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null  &&  statusPrefs.contains(STATUS_KEY)) {
			String statusName = statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant. Renaming a constant breaks statuses already stored.
			result = PlaylistStatus.valueOf(statusName); 
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}

	/**
	 * Expands the passed-in playlist with the track files, titles, descriptions and track 
	 * types read from string-array resources, and returns the expanded playlist, or 
	 * {@code null} if no expansion took place. 
	 * 
	 * @param playlist the Playlist to expand. 
	 * 
	 * @param filesResId the id of a string-array resource of audio item file refs or URL's.
	 * 
	 * @param titlesResId the id of a string-array resource of audio item titles.
	 * 
	 * @param descriptionsResId the id of a string-array resource of audio item descriptions.
	 * 
	 * @param trackTypesResId the id of a string-array resource of audio item track types.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
							    int descriptionsResId, int trackTypesResId) {
		// With a null playlist, no resources are fetched and no expander is recorded; null is
		// returned.
		Resources res = playlist != null? getResources(): null;
		if (playlist != null  &&  res != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
				// getStringArray throws Resources.NotFoundException for an id that does not exist,
				// such as the 0 that onHandleIntent uses when an extra is missing.
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				// The playlist's position, tracks, shuffle flag and order are carried over, so
				// expanding keeps the current playback state.
				// Playlist has no position, tracks or order fields to copy: the tracks come from
				// the resource arrays passed to expand().
				// expander.currentTrack = playlist.currentTrack;
				// expander.tracks = playlist.tracks;
				expander.shuffleMode = playlist.shuffleMode;
				// expander.trackOrder = playlist.trackOrder;
				return expander.expand(files, titles, descriptions, trackTypes).build(); 
			}
		}
		return null;
	}
	
	/**
	 * Saves the playlist to storage, then broadcasts an error if the playlist couldn't be 
	 * saved. If saved ok, broadcasts a 'saved' message with the filename in the intent's 
	 * {@code EXTRA_FILENAME} slot.  
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, skips the save and goes straight to
		// ERROR_SAVING and an error broadcast.
		boolean saveError = (playlist == null  ||  filename == null  ||  "".equals(filename));
		if (!saveError) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				saveError = true;
			}
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_SAVED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        i.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(i);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
	}

	
	// STATIC CLASS METHODS
	
	/**
	 * The current playlist static within this class. 
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expanding playlist also counts as loading.
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	// MANDATORY OVERRIDES
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Initialize the local broadcaster. 
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING  &&  loader != null) 
			if (loader.isRunning()  ||  loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
		if (expander != null) 
			if (expander.isPending()  ||  expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	
	@Override
	/**
	 * If {@code intent} IS NOT null ...
	 * 		If the intent's action IS {@link #ACTION_LOAD}, then the intent's extra must contain ...
	 *   		-- the filename of the playlist to load.
	 *   		The extra may also contain ...
	 *   		-- a max allowable age in millisecs after which the playlist will NOT be loaded  
	 *   		even if present at that 'filename'.
	 *     	
	 *     If the intent's action IS {@link #ACTION_EXPAND}, then the intent's extras must contain ...
	 *   		-- the id of a string-array resource of audio item file refs or URL's.
	 *   		-- the id of a string-array resource of audio item titles.
	 *   		-- the id of a string-array resource of audio item descriptions.
	 *   		-- the id of a string-array resource of audio item track type values.
	 *   		Optionally the extra may also contain ...
	 *   		-- a boolean value telling this service to save the expanded playlist to storage when done. 
	 *   		 
	 *     If the intent's action IS {@link #ACTION_SAVE} then the intent's extra must contain ...
	 *   		-- a filename.
	 *   		 
	 * 		If the intent's action IS NONE OF THE ABOVE ...
	 *   		-- just return ...
	 *   
	 *   If {@code intent} IS null ...
	 *   		-- just return ...
	 */ 
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms (one day), used only when the intent has no
				// max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null  &&  !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check runs after loading, so a playlist that did load is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||
							(expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
						        Intent i = new Intent();
						        i.setAction(BROADCAST_PLAYLIST_LOADED);
						        i.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the loaded playlist in the static for use by other software in this package 
								sharedPlaylist = playlist;
						        i.putExtra(EXTRA_FILENAME, filename);
						        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcaster.sendBroadcast(i);
							}
						} else {
					        Intent i = new Intent();
					        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					        i.putExtra(EXTRA_STATUS, status.name());
					        i.putExtra(EXTRA_FILENAME, filename);
					        broadcaster.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on the shared playlist, so an earlier load or
				// setSharedPlaylist must have set it; otherwise the result is ERROR_EXPANDING.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename can still request a save;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)  &&  
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
			        		if (expanded != null) {
						        Intent i = new Intent();
						        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        i.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the expanded playlist in the static for use by other software in this package 
								sharedPlaylist = expanded;
						        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						        broadcaster.sendBroadcast(i);
			        		}
							// The save runs after the 'expanded' broadcast, so the status moves
							// from EXPANDED to SAVING or SAVED later.
							if (saveAfterExpanding)
								savePlaylist(expanded, filename);							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when it has a playlist and a filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String playlistId = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistId);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent runs intents one at a time; a
		// cancel queued there would only run after the job it should stop.
		if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service once the current job returns;
			// intents still queued are not handled.
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
