/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist from a directory and
 * checks its age, EXPAND builds a fuller playlist from four string-array resources named in the
 * intent, and SAVE writes a playlist to a file. Each outcome is reported as a status persisted to
 * shared preferences, which the static helpers read without a service instance, and as a local
 * broadcast with filename, playlist id or status extras. The static currentPlaylist is replaced by
 * a successful LOAD or EXPAND and is the input to EXPAND and SAVE, so a load or setCurrentPlaylist
 * must come first. CANCEL is acted on in onStartCommand by flagging the loader and expander in
 * use.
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
 * Loads, expands and saves a playlist, notifying local broadcast receivers
 * of the results.
 */
public class Radio111274_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and read through the static accessors; replaced only after a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
	 * checked before an expand starts and after a load ends.
	 */
	private volatile boolean			cancelled;
	private LocalBroadcastManager		broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;
	/**
	 * These two are reassigned for each expand, load or save; onStartCommand and onDestroy reach
	 * the running one through these fields from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	private volatile Playlist.PlaylistLoader	loader;
	
	public Radio111274_PlaylistManager()
	{
		super("Radio111274_PlaylistManager");
	}	//	constructor
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is; an intent without this extra would get the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistDirectory)
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.LOAD", null, context, Radio111274_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistDirectory);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file
	 * passes the age test; other paths return null, with the status set to say why except after a
	 * cancel.
	 */
	private Playlist loadPlaylist(String playlistDirectory, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long timeNow = System.currentTimeMillis();
				loader.load(this, playlistDirectory);
				// On cancel or failure without an exception, null is returned. A failure sets
				// ERROR_LOADING; a cancel leaves the status as the caller set it.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before timeNow
					// give fileAge 3600000, accepted as FRESH; a timestamp later than timeNow
					// makes fileAge negative, so the playlist is STALE unless maxAgeMillis is 0 or
					// less.
					long fileAge = timeNow - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}	//	load succeeded and playlist not too old
					else
						setStatus(PlaylistStatus.STALE);
				}	//	load didn't fail or get cancelled
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}	//	try
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, separate from other I/O errors, which
				// receivers of PLAYLIST_NOT_LOADED read from the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}	//	catch file not found
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	//	catch other exception
		}	//	loader allocated
		return playlist;
	}	//	loadPlaylist
	
	/**
	 * Static so other components can query progress without the service; returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}	//	readStatus
	
	/**
	 * Matches the start of the action and broadcast names and of the preferences file name; the
	 * extra keys start with a different prefix.
	 */
	public static String getNamePrefix()
	{
		return "com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.";
	}	//	getNamePrefix
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	//	setCurrentPlaylist
	
	/**
	 * Needs a non-null playlist and a non-empty filename; without them, or if the write throws
	 * IOException, it ends in ERROR_SAVING with an ERROR broadcast that carries the filename only
	 * when non-null. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean resultOK = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means onStartCommand and onDestroy see the saving loader
			// while the save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					resultOK = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}	//	try
				catch (IOException e)
				{
					e.printStackTrace();
				}	//	catch i/o error
			}	//	loader not null
		}	//	playlist and filename specified
		if (!resultOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	//	save failed
	}	//	savePlaylist
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}	//	editor allocated
		}	//	prefs allocated
	}	//	setStatus
	
	/**
	 * Callers set the status first, since the STATUS extra carries the current status as the
	 * reason; null arguments leave their extras out.
	 */
	private void broadcastError(String playlistDirectory, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
		if (playlistDirectory != null)
			broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistDirectory);
		if (playlistId != null)
			broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}	//	broadcastError
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	//	getCurrentPlaylist
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}	//	isExpanding
	
	/**
	 * These helpers read the persisted status, so they reflect the last status written by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	//	isLoadingOrExpanding
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	//	isSavingOrExpanding

	@Override 
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	//	onCreate
	
	@Override 
	public void onDestroy()
	{
		// While saving, the loader is left alone; otherwise a pending or running loader is marked
		// cancelled, and a pending or running expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}	//	onDestroy
	
	/**
	 * Loads, expands or saves the playlist specified by the Intent.
	 * @param intent	Extras include playlist identification.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before the directory is checked, so a missing or empty
				// directory moves straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistDirectory = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day, used when the intent carries no max age;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((playlistDirectory != null) && !("".equals(playlistDirectory)))
				{
					Playlist playlist = loadPlaylist(playlistDirectory, maxAge);
					// Cancellation is checked before the result, so a load cut short reports
					// CANCELLED_LOADING rather than a PLAYLIST_NOT_LOADED broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistDirectory, null);
					}	//	loading or expanding cancelled
					else if (playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistDirectory);
						broadcastManager.sendBroadcast(broadcast);
					}	//	failed to load or expired
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistDirectory);
							broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}	//	playlist allocated
					}	//	playlist loaded
				}	//	filename specified
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistDirectory, null);
				}	//	filename unspecified
			}	//	action is load
			else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the shared field, so a concurrent setCurrentPlaylist cannot
				// change the input part way through the expand.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed to expand in this order.
					int databaseFilesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistDirectory = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					// A save follows only when the extra is true and the directory is not the
					// empty string.
					boolean saveAfterExpanding = !("".equals(playlistDirectory)) && intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the expand before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}	//	cancelled before starting
					else if (playlistToExpand != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.name);
							if (expander != null)
							{
								String[] filenames = r.getStringArray(databaseFilesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								expander.extras = playlistToExpand.extras;
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.extras = playlistToExpand.extras;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}	//	expander allocated
						}	//	resources allocated
					}	//	playlist to expand specified
					// A cancel() from onStartCommand is detected here after expand returns and
					// takes precedence over any built result.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}	//	cancelled
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before sending so receivers see the expanded playlist, which
							// is also what a following save writes.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}	//	expanded playlist allocated
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, playlistDirectory);
					}	//	expanded playlist allocated
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	//	failed to expand
				}	//	playlist allocated
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	//	can't expand without a playlist
			}	//	action is expand
			else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
			}	//	action is save
			else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}	//	action is cancel
		}	//	intent != null
	}	//	onHandleIntent
	
	/**
	 * Cancels a load or expand in progress.
	 * @param intent	null or a cancel action intent.
	 * @return	the superclass result.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so a cancel can reach an operation in progress here; the superclass still queues the
		// CANCEL intent, which onHandleIntent then passes over.
		if (intent != null)
		{
			if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				stopSelf();
			}	//	cancel action intent
		}	//	intent != null
		return super.onStartCommand(intent, flags, startId);
	}	//	onStartCommand
}	//	class Radio111274_PlaylistManager
