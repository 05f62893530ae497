/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with LocalBroadcastManager broadcasts that carry the filename, playlist
 * id or status name as extras. Every state change goes through setStatus, which keeps the value in
 * a volatile field and also commits it to shared preferences, so the static getStatus and is…
 * helpers can read it from other components. A successful LOAD or EXPAND stores its result as the
 * static current playlist, which EXPAND and SAVE then read, so EXPAND fails unless a playlist is
 * already current. CANCEL is handled in onStartCommand on the main thread, by flagging the running
 * loader or expander.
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

public class Radio111262_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, and every broadcast in this class goes through it, so nothing may broadcast
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds a LOAD request for the given file; the max age of 0 makes loadPlaylist skip its
	 * staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.LOAD", null, context, Radio111262_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	public Radio111262_PlaylistManager()
	{
		super("Radio111262_PlaylistManager");
	}

	/**
	 * Reads the status that setStatus last committed, so it works from any context without a
	 * running service; with nothing stored it gives UNKNOWN. The stored string goes to valueOf, so
	 * it must be an enum constant name, as setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager", Context.MODE_PRIVATE);
		
		if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	public static String getPrefix()
	{
		return "com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.";
	}

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across them. Once true it stays true for
	 * this service instance, so later queued LOAD and EXPAND requests also take their cancelled
	 * paths.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the current
	 * loader or expander from another thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the playlist only when loading succeeded and it is fresh enough; every other outcome
	 * returns null and leaves the reason in status for onHandleIntent's broadcasts. A successful
	 * load also hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null)
		{
			try
			{
				// The clock is read before load(), so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Cancellation is tested first: a cancelled load that did not fail sets no status
				// here and returns null, and onHandleIntent then reports it through isCancelled().
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{			
					long ageMillisecs = now - playlistLoader.timestamp;
								
					// A max age of 0 or less turns the check off. Example: with 86400000 and a
					// timestamp 25 hours old, age is 90000000, above the limit, so status becomes
					// STALE and null is returned; a timestamp later than now gives a negative age
					// and is treated as stale too.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{					
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{		
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
	 * ERROR broadcast, the same as an IOException during the write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onStartCommand can reach it; onDestroy checks for SAVING and
			// leaves such a loader uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();				
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() blocks until the value is stored, so a getStatus call that runs after this returns
	 * sees the new status. The field copy is what broadcastError and the not-loaded broadcast
	 * read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager", Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		
			if(prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the specific error status
	 * first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
			
		if(filename != null)
			broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
			
		if(playlistId != null)
			broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty, and other
	 * components in the same process can read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status, not the field, so callers need no reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// Loader cancellation is skipped while status is SAVING, so a save still running when the
		// service is destroyed is not marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();		
			
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one intent at a time, so requests run
	 * in the order they were sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
		
			if("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				// Without this extra the max age defaults to 86400000 ms, that is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
								
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{			
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over the result: even a playlist already handed to
					// AudioService is reported as CANCELLED_LOADING and not made current.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before sending so receivers can
								// fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{						
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist srcPlaylist = getCurrentPlaylist();
				
				if(srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept separately so the cancel and error broadcasts below can name the source
					// playlist.
					final String srcPlaylistId = srcPlaylist.id;
					
					// Get the array resource identifiers to turn into playlist data
					final int filesArrayIdentifier = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
							0);
			
					final int titlesArrayIdentifier = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
							0);
			
					final int descriptionsArrayIdentifier = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			
					final int trackTypesArrayIdentifier = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					
					// Get the filename to save the playlist to
					final String saveFilename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
					
					// Should we save the playlist after it's expanded? Default to false if absent
					final boolean saveAfterExpandingFlag = !"".equals(saveFilename) && intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else
					{
						if(srcPlaylist != null)
						{
							final Resources resources = getResources();
							
							if(resources != null)
							{
								// Stored in the field before expanding so onStartCommand can
								// cancel it while expand() runs.
								playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
								
								if(playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesArrayIdentifier);
									final String[] titles = resources.getStringArray(titlesArrayIdentifier);
									final String[] descriptions = resources.getStringArray(descriptionsArrayIdentifier);
									final String[] trackTypes = resources.getStringArray(trackTypesArrayIdentifier);
								
									// The expander starts from the source playlist's lists, and
									// withTrackData then merges in the resource arrays.
									// The track data (fileNames/titles/descriptions/trackTypes) comes from the resource arrays passed to expand().
									// playlistExpander.fileNames = srcPlaylist.fileNames;
									// playlistExpander.titles = srcPlaylist.titles;
									// playlistExpander.descriptions = srcPlaylist.descriptions;
									// playlistExpander.trackTypes = srcPlaylist.trackTypes;								
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expand() is seen only here, after it returns, and overrides
					// any playlist it built.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the source playlist, while the expanded one
							// becomes current and its id goes in the broadcast.
							AudioService.onPlaylistExpanded(srcPlaylist);
						
							if(expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving happens in the same request after the EXPANDED broadcast, so
							// status moves on to SAVED or ERROR_SAVING.
							if(saveAfterExpandingFlag)
								savePlaylist(expandedPlaylist, saveFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcPlaylistId);
						}
					}
				}
			}
			else if("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.SAVE".equals(action))
			{		
				// A null current playlist or missing filename makes savePlaylist end in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if("com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.CANCEL".equals(action))
			{}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each request arrives, before it is queued, so a CANCEL can
		// reach a load or expansion already running on the worker thread.
		if(intent != null && "com.fenvanix.wisconsinusa.Radio111262.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if(playlistExpander != null)
				playlistExpander.cancel();
				
			// Asks the system to stop the service, which leads to onDestroy and its own cancel
			// checks.
			stopSelf();
		}

		// The CANCEL intent is still queued by IntentService, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
