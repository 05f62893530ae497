/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the shared prefix. Each
 * outcome is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences through setStatus, so the static is* queries can read progress from any
 * component without a reference to the service. A successful load or expand replaces the static
 * currentPlaylist, which a later expand or save then reads, so an expand needs a prior load or
 * setCurrentPlaylist. Cancel is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or expander; onDestroy does the same for tasks still pending or running.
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
import com.fenvanix.wisconsinusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111249_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share ACTION_PREFIX, which getActionPrefix exposes so receivers can
	 * match them; extras use a separate prefix.
	 */
	private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.";	
	private static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Name of the private preferences file that holds the last status under PREF_STATUS, so the
	 * status outlives the service instance.
	 */
	private static final String PREF_FILENAME = "com.fenvanix.wisconsinusa.Radio111249.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";
		
	/**
	 * Static so the playlist survives between intents and service instances; it is set on a
	 * successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loadTask = null;
	private volatile PlaylistExpander expandTask = null;
	private LocalBroadcastManager broadcaster;
	
	public Radio111249_PlaylistManager() {
		super("Radio111249_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip its staleness
	 * check; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio111249_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}
	
	/**
	 * Reads the name last written by setStatus and returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when loading succeeds and it is fresh enough; every other outcome
	 * returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING), while a
	 * cancelled load leaves status unchanged for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		
		loadTask = new PlaylistLoader();			
		if (loadTask != null) {
			
			try {								
				long loadStartMillisecs = System.currentTimeMillis();				
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// do a wallclock double-check of the maximum age
					long loadAgeMillisecs = loadStartMillisecs - loadTask.timestamp;
					if (maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs)) { 
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loadTask.getPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist and is kept in loadTask; onDestroy
	 * leaves it alone while status is SAVING so a save is not cancelled. A null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveFailed = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
									
			loadTask = new PlaylistLoader(playlist);			
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast that the playlist has been saved
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} 
				
				catch (IOException e) {
					e.printStackTrace();
					saveFailed =true;
				}
			}
			
		} else {
			saveFailed = true;
		}
		
		if (saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Persists with commit, which writes synchronously, so the stored status is current by the
	 * time any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		
		status = currentStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {				
				prefsEditor.putString(PREF_STATUS, currentStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which operation failed and why;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the persisted status, so they reflect the last setStatus call even when
	 * no service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loadTask != null) loadTask.state = LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}
	
	@Override
	public void onDestroy() {		
				
		// try to cancel whatever it's currently doing
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = LoaderState.CANCELLED;			
		}
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
				
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
									
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours only when the extra is missing; createLoadIntent always
				// sets 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default max age is 24 hours
				Playlist loaded = null;
				
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation wins over any result, so a playlist loaded just before a cancel is
				// discarded.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
				} else { 
					if (loaded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);						
						broadcaster.sendBroadcast(broadcast);
					}
				}

				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from the last load or setCurrentPlaylist; with
				// none, it fails at once.
				Playlist p = Radio111249_PlaylistManager.getCurrentPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist p_expanded = null;
				
				String playlistId = p.id;
				// Each id names a string array resource, and the four arrays are passed to the
				// expander together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set reaches
				// savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(fileToSave) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only a cancel that arrived before expansion started is caught here; one that
				// arrives during expansion is seen through expandTask below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);					
					return;
				} else {
					
					if (p != null) {
						Resources res = getResources();
						if (res != null) {
							
							expandTask = new PlaylistExpander(p.id, p.name);

							if (expandTask != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								
								// Metadata from the source playlist is copied so the expanded
								// playlist keeps it.
								expandTask.author = p.author;
								expandTask.imageUrl = p.imageUrl;
								expandTask.description = p.description;
								expandTask.infoUrl = p.infoUrl;
								p_expanded = expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();							
							}
						}
					}					
				}
				
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);					
				} else {
					if (p_expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(p);
						
						if (p_expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so later expand or save requests work on it.
							currentPlaylist = p_expanded;							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p_expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						// Saving starts only after the expanded broadcast has gone out.
						if (saveAfterExpanding) {
							savePlaylist(p_expanded, fileToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current; if none has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}

	}
	
}
