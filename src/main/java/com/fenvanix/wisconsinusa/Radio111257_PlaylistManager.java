/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a named playlist file through a
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist's tracks from four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist to a file.
 * Each step records its outcome in the status field and also commits it under the STATUS key in a
 * private SharedPreferences file, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts whose actions start with the prefix from
 * getActionPrefix. The static currentPlaylist is shared state: LOAD and EXPAND replace it on
 * success, and EXPAND and SAVE read it, so they need a playlist loaded or set first. CANCEL is
 * caught in onStartCommand, ahead of the request queue, and flags the running loader and expander.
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

public class Radio111257_PlaylistManager
  extends IntentService
{
  /**
   * Static, so every instance and the static accessors share it; it holds the last playlist
   * loaded, expanded or passed to setCurrentPlaylist, and is null until one of those happens.
   */
  private static Playlist currentPlaylist;
  /**
   * These three are volatile because onStartCommand and onDestroy read or change them on the main
   * thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL request and not cleared anywhere in this class, so every later LOAD or EXPAND
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the status; setStatus keeps it equal to the persisted STATUS value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio111257_PlaylistManager()
  {
    // The string names the worker thread that IntentService creates.
    super("Radio111257_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without that extra
   * would get one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.LOAD", null, context, Radio111257_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the opened playlist, or null when the open was cancelled, failed, found no file or
   * found data that is too old; each null case except cancellation records its reason in status,
   * and a successful load is passed to AudioService.onPlaylistLoaded first.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The loader goes into the field before the open starts, so a CANCEL arriving during the read
    // can flag it.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // now is taken before the read, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
          // 90000000 and the playlist is STALE; a timestamp 1000 ms after now gives age -1000,
          // also STALE.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled open returns null without changing the status, so the caller still sees
        // LOADING. A failed open sets ERROR_LOADING.
        if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, so receivers can tell it apart from a read error.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * The extra carries whatever status is set at call time, so callers set the error status first;
   * receivers must expect the file name and playlist id extras to be absent when null was passed.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Writes playlist to fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
   * name, or an IOException from save all end in ERROR_SAVING plus an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // While status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
      // flagged cancelled through that path.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        if (false) {
          throw (IOException) null;
        }
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }
  
  public static String getActionPrefix()
  {
    return "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the value committed by setStatus, which can come from an instance that has since
   * stopped; gives UNKNOWN when no STATUS key has been written yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is Context.MODE_PRIVATE, and the file name matches the one setStatus writes.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * These checks read the persisted value, so callers need no reference to a running service.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so a readStatus call made right after sees the new value; from
   * onHandleIntent this blocks only the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper needs this, and IntentService runs onCreate before any request
    // reaches onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // When the service is destroyed, a pending or running load is flagged CANCELLED unless status
    // is SAVING, and a pending or running expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent has no action to handle and is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is committed first, so isLoadingOrExpanding is true for the whole read.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
      // Without the extra the maximum age defaults to one day in milliseconds; createLoadIntent
      // always passes 0, which disables the check.
      long maxAgeMillis = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the read and outranks any result; a loader or expander still
      // held by this instance and flagged cancelled also ends the load here.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced only on success, so a failed load keeps the previous current playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
      // ERROR_LOADING, also after a failed open.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    // Keeps the current playlist's id, name and metadata and rebuilds its tracks from four
    // string-array resources whose ids arrive as extras.
    if ("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Each id must name an existing string-array resource; the default 0 names none, and
      // getStringArray throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // Example: a missing FILENAME extra is null, and !"".equals(null) is true, so the flag alone
      // enables saving; savePlaylist then rejects the null name with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      // A CANCEL that came before this request stops it before any resources are read.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, sourcePlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander goes into the field before expansion, so onStartCommand or onDestroy can
          // cancel it mid-run.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander newExpander = this.expander;
            newExpander.description = sourcePlaylist.description;
            newExpander.infoUrl = sourcePlaylist.infoUrl;
            newExpander.author = sourcePlaylist.author;
            newExpander.imageUrl = sourcePlaylist.imageUrl;
            expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // Checked before the result is used, so a cancelled expansion neither replaces the current
      // playlist nor saves.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the source playlist, and is told before currentPlaylist is replaced by
        // the expanded one.
        AudioService.onPlaylistExpanded(sourcePlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs on this same worker thread after the EXPANDED broadcast, so status goes
        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
      }
      return;
    }
    if ("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.SAVE".equals(action))
    {
      // With no current playlist or an empty or missing file name, savePlaylist ends in
      // ERROR_SAVING and an ERROR broadcast.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the request arrives, before the queue, so a CANCEL reaches a
    // load or expand that onHandleIntent is still running.
    if ((intent != null) && ("com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf with no start id stops the service even with requests still queued, so those are
      // not handled; onDestroy then cancels anything still pending or running.
      stopSelf();
    }
    // The CANCEL intent still goes to the queue through super, where onHandleIntent takes no
    // action on it.
    return super.onStartCommand(intent, flags, startId);
  }
}
