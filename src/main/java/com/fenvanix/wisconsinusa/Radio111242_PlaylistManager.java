/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome by local broadcast. Callers start it with a LOAD, EXPAND or SAVE intent (buildLoadIntent
 * builds a LOAD one), and onHandleIntent handles these one at a time on the worker thread. A
 * CANCEL intent is caught earlier, in onStartCommand, so it can flag a loader or expander that is
 * already running. Every step records a PlaylistStatus through setStatus, which writes it to a
 * field and to shared preferences, so the static isLoading, isExpanding and isSaving checks work
 * without a service instance. A successful load is kept in the static loadedPlaylist, which EXPAND
 * starts from and SAVE writes out.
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

public class Radio111242_PlaylistManager extends IntentService {
	
	public static final String PACKAGE_PREFIX = "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
	public static final String LOAD_ACTION = PACKAGE_PREFIX + "action.LOAD";
	public static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
	public static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";
	public static final String SAVE_ACTION = PACKAGE_PREFIX + "action.SAVE";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_PREFERENCE = "STATUS";
	public static final String PLAYLIST_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
	
	private static final String PREFERENCES_NAME = "com.fenvanix.wisconsinusa.Radio111242.PlaylistManager";
	
	/**
	 * Shared by all instances and by callers of getLoadedPlaylist and setLoadedPlaylist. Here it
	 * is replaced only after a successful load or expansion. While it is null, EXPAND fails with
	 * ERROR_EXPANDING and SAVE fails with ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 * Once set to true, nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	public Radio111242_PlaylistManager() {
		super("Radio111242_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio111242_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets one day (86400000 ms) instead.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file is young enough. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader was cancelled, the status is left at LOADING so that
	 * onHandleIntent can detect the cancel itself.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				this.loader.load(Radio111242_PlaylistManager.this, fileName); 
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageInMillisecs = currentTime - this.loader.timestamp;
					
					// Example: with a max age of 500 ms and a timestamp 1000 ms before
					// currentTime, the age is 1000 > 500, so the status becomes STALE and the
					// result is null. A timestamp later than currentTime gives a negative age and
					// is also STALE. A max age of 0 or less skips this check.
					if ((maxAgeMillisecs > 0L) && ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status saved by setStatus, so any component can call it without a running service,
	 * and returns UNKNOWN if nothing was stored. A stored string that is not the name of a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFERENCE)) {
				String statusAsString = settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusAsString);
			}
		}
		
		return status;
	}
	
	public static String getPackagePrefix() {
		return Radio111242_PlaylistManager.PACKAGE_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean savedOK = false;
		
		// A null playlist, or a null or empty file name, skips the save and falls through to the
		// ERROR_SAVING report below.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, fileName);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ex1) {
					ex1.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus has to come first for the
			// broadcast to carry ERROR_SAVING.
			broadcastError(fileName, null);
		}			
	}
	
	/**
	 * Keeps the field and the preference in step. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field. The file name and playlist id are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			errorIntent.putExtra(FILENAME_EXTRA, fileName);			   
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);			   
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING counts as loading here and also in isSaving, since an EXPAND request can end in
	 * savePlaylist when saveAfterExpanding is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));	
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Every outcome is reported through this manager, so it has to be set before
		// onHandleIntent runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a running or pending loader
		// is marked cancelled. The expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time in arrival order; a CANCEL intent was already acted on
		// in onStartCommand and does nothing here.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				 
				Playlist playlist = null;
				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Another thread may have cancelled the loading or expanding while this one was running.
				if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					// The cancel check comes before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING through an error broadcast rather than as
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// A null playlist at this point means STALE, NOT_FOUND or ERROR_LOADING, and the
				// broadcast passes that on in its status extra.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, fileName);			   
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio111242_PlaylistManager.loadedPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME_EXTRA, fileName);			
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);			
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}	
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				
				// EXPAND works on the playlist left by an earlier load. Without one it fails at
				// once with ERROR_EXPANDING and an error broadcast carrying no file name or
				// playlist id.
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;

					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					// A missing extra gives null, which is not equal to "", so saveAfterExpanding
					// is still read; savePlaylist then reports ERROR_SAVING for the null name.
					fileName = intent.getStringExtra(FILENAME_EXTRA);
					if (!"".equals(fileName)) {
					    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								// All four resource ids must name string arrays, because a missing
								// id defaults to 0, which getStringArray cannot resolve.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);								
								// The expander is seeded with the loaded playlist's current lists
								// before the resource arrays are passed to expand.
								// The track data comes from the resource arrays passed to expand() below.
								// this.expander.files = loadedPlaylist.files;
								// this.expander.titles = loadedPlaylist.titles;
								// this.expander.descriptions = loadedPlaylist.descriptions;
								// this.expander.trackTypes = loadedPlaylist.trackTypes; 								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The expander's own cancel flag is checked after expand returns; if it is set,
				// any playlist that expand produced is dropped.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, because
						// loadedPlaylist is replaced by the expanded one only below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio111242_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);			
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs on this same worker thread after the EXPANDED
							// broadcast, so receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED
							// or the save error.
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}		
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander that is already working on the worker thread. The CANCEL intent is still
		// passed to super and is later ignored by onHandleIntent.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
