/*
 * Runs playlist work on the IntentService worker thread. LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL acts at once in onStartCommand. Each step records
 * a PlaylistStatus, both in a field and in private SharedPreferences, so the static readStatus and
 * is… helpers can query progress from any Context. Outcomes are announced as local broadcasts that
 * carry the file name, the playlist id or the status. The static loadedPlaylist links the actions:
 * LOAD stores its result there, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it out. EXPAND and SAVE therefore report errors unless a playlist was loaded or set
 * first.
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

public class Radio111244_PlaylistManager extends IntentService {

	/**
	 * Last status passed to saveStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current loader and expander are kept so that onStartCommand and onDestroy can cancel
	 * them from the main thread while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader	loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never reset for this instance. It is checked after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so a playlist loaded in one run of the service stays available to later EXPAND and
	 * SAVE intents and to getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Radio111244_PlaylistManager() {
		super("Radio111244_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in load, so the file is accepted however old it
	 * is. An intent without this extra gets the default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio111244_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh. It returns null when the file is
	 * stale, missing or failed, storing the matching status; a cancelled load returns null without
	 * storing a status here.
	 */
	private Playlist load(String xmlPath, long maxAge) {
		Playlist playlist = null;
		
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, xmlPath);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					boolean fresh = true;
					if (maxAge > 0) {
						// Example with maxAge 86,400,000: a timestamp 25 hours old gives a
						// difference above maxAge, so the file is stale. A timestamp later than
						// now gives a negative difference and is also treated as stale.
						if (now - loadTask.timestamp > maxAge || now - loadTask.timestamp  < 0) {
							fresh = false;
						}
					}
					
					if (fresh) {
						playlist = loadTask.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is the prefix without its trailing dot, the same name that
		// saveStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return "com.fenvanix.wisconsinusa.Radio111244.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio111244_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new loader, writes it, and broadcasts PLAYLIST_SAVED, or an error on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {	
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			saveStatus(PlaylistStatus.SAVING);
			// Stored in loadTask, so a CANCEL that arrives during the save marks this loader as
			// cancelled.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, fileName);
					saveStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the field first because broadcastError reads it to report the status. commit writes the
	 * preference before returning.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever saveStatus stored last, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Leaves the loader alone while the status is SAVING, because during a save loadTask holds the
	 * saving loader.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// createLoadIntent always sets 0, so this 24-hour default applies only to intents
				// built without the extra.
				long maxAgeMillis = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); //24 hours
				
				if (fileName == null || "".equals(fileName)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = load(fileName, maxAgeMillis);
					// Cancellation is checked after load returns, so a CANCEL during the read
					// reports CANCELLED_LOADING even if load stored FRESH.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before announcing, so receivers of PLAYLIST_LOADED can
								// already fetch it through getLoadedPlaylist.
								loadedPlaylist = playlist;
								bintent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
								bintent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(bintent);
							}
						} else {
							Intent bintent = new Intent();
							bintent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that load stored, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							bintent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(bintent);
						}
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = loadedPlaylist;
				if (loaded != null) {
					String playlistId = loaded.id;
					
					// Each id names a string array resource. The four arrays are read and passed
					// together to the expander.
					int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
					} else if (loaded != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(loaded.id, loaded.name);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the loaded playlist's id, name,
								// extras, author, description and image URL.
								expandTask.extras = loaded.extras;
								expandTask.author = loaded.author;
								expandTask.description = loaded.description;
								expandTask.imageUrl = loaded.imageUrl;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the check before expanding.
					} else if (expandTask == null || !expandTask.isCancelled()) {
						if (playlist != null) {
							saveStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(loaded);
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								loadedPlaylist = playlist;
								bintent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(bintent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist handles a missing loaded playlist or file name by storing
				// ERROR_SAVING and broadcasting an error.
				saveStatus(PlaylistStatus.SAVING);

				Playlist loaded = loadedPlaylist;
				String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				
				savePlaylist(loaded, fileName);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				//nothing to do here; done in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
	 * work already running on the worker. The CANCEL intent still goes to super and then to
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
