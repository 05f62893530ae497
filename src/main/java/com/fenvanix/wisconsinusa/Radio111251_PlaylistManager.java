/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks how old it is, EXPAND builds a larger playlist from four string-array resources, and
 * SAVE writes a playlist to a file. Each result goes out as a local broadcast carrying the
 * filename or playlist id, and each failure goes out as an ERROR broadcast carrying the status
 * name. Every status change is also written to private SharedPreferences so that readStatus and
 * the is... helpers can query it from elsewhere. EXPAND and SAVE start from the static
 * lastPlaylist, so a successful LOAD or a setCurrentPlaylist call has to come first.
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

public class Radio111251_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, which is why it is
   * volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds the expansion that is running so that onStartCommand and onDestroy can cancel it from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Holds the current load or save job; savePlaylist replaces it too, so it always points at
   * whichever job ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static so that it outlives this service instance; getCurrentPlaylist and setCurrentPlaylist
   * share it with other classes.
   */
  private static Playlist lastPlaylist;
  /**
   * Holds the last value written by setStatus, and broadcast payloads read their STATUS extra from
   * here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio111251_PlaylistManager() {
    super("Radio111251_PlaylistManager");
  }
  
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns off the
        // age check in loadPlaylist.
        long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename fails before any loader is created, and the ERROR broadcast
        // then carries no filename.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist newPlaylist = loadPlaylist(filename, maxAge);
        // Any of the three cancel signals counts, and CANCELLED_LOADING overwrites whatever status
        // loadPlaylist set.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
        // ERROR_LOADING if the loader failed without throwing.
        if (newPlaylist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(broadcastIntent);
          return;
        }
        if (newPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // lastPlaylist changes only on success, so a failed or stale load leaves the previous
          // playlist in place for EXPAND and SAVE.
          lastPlaylist = newPlaylist;
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist initialPlaylist = lastPlaylist;
        if (initialPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, initialPlaylist == null ? null : initialPlaylist.id);
          return;
        }
        String initialPlaylistId = initialPlaylist.id;
        // Each extra names a string-array resource, and all four arrays are passed to the expander
        // together.
        int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs SAVE_AFTER_EXPANDING set to true and a filename that is not
        // empty. A null filename still passes this test, but savePlaylist then rejects it and
        // broadcasts ERROR_SAVING.
        boolean saveAfter = ("".equals(saveFilename)) || (!intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
        Playlist updatedPlaylist = null;
        // Checked before the expander is created, so a CANCEL that arrived earlier skips the
        // resource reads entirely.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, initialPlaylist == null ? null : initialPlaylist.id);
          updatedPlaylist = null;
          return;
        } else if (initialPlaylist == null) {
          updatedPlaylist = null;
        } else {
          Resources resources = getResources();

          if(resources == null)
            updatedPlaylist = null;
          else
          {
            this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

            if (this.expander == null)
              updatedPlaylist = null;
            else
            {
              String[] extras = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The remaining metadata is copied onto the expander before expand runs, so the
              // built playlist keeps it.
              this.expander.description = initialPlaylist.description;
              this.expander.category = initialPlaylist.category;
              this.expander.author = initialPlaylist.author;
              this.expander.imageUrl = initialPlaylist.imageUrl;

              updatedPlaylist = this.expander.expand(extras, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before success, so a playlist that was built after a cancel is
        // thrown away.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, initialPlaylistId);
        } else if (updatedPlaylist != null) { 
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService receives the playlist as it was before expansion, because lastPlaylist is
          // replaced only below.
          AudioService.onPlaylistExpanded(initialPlaylist);

          if (updatedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = updatedPlaylist;
            broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
          // The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
          if (saveAfter) {
            savePlaylist(updatedPlaylist, saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, initialPlaylistId);
        }
      }
      else if ("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If lastPlaylist is null or no filename is given, this ends in ERROR_SAVING with an ERROR
        // broadcast.
        savePlaylist(lastPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the playlist is
   * young enough; every outcome leaves a matching status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist newPlaylist = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) try {
      // The start time is taken before the load, so the age is measured against the moment the
      // request began.
      long tStart = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
        // For example, with maxAge 86400000 and a timestamp 30 hours before tStart, creationAge is
        // 108000000, which is over the limit, so the result is STALE. A timestamp later than
        // tStart gives a negative age, which is also STALE. A maxAge of 0 or less skips the check.
        long creationAge = tStart - this.loader.timestamp;
        if ((maxAge > 0L) && ((creationAge < 0L) || (creationAge > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        newPlaylist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(newPlaylist);
      } else if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
      // its own status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return newPlaylist;
  }
  
  /**
   * Only a non-null playlist with a non-empty filename is written. Every other path, including an
   * IOException, falls through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader means onDestroy sees this save job, which it leaves running while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) return;
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is already current when the broadcast that
   * follows goes out.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;

    SharedPreferences sharedPrefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager", Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
  
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every broadcast path relies on it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy() {
    // A save in progress is not cancelled, so that a file write is not cut short.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if ((this.loader.isPending()) || (this.loader.isRunning())) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) this.expander.cancel();
    super.onDestroy();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // running job right away instead of waiting behind it. The CANCEL intent is still queued and
    // reaches the empty branch in onHandleIntent.
    if ((intent != null) && ("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null) this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The prefix that every action and broadcast name in this class starts with.
   */
  public static String getActionPrefix() { return "com.fenvanix.wisconsinusa.Radio111251.PlaylistManager."; }
  
  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored. The stored value may come from an earlier run of
   * the service, and a stored name that is not a PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
      String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }
  
  /**
   * Sends a max age of 0, so playlists loaded through this intent are never reported as stale.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111251.PlaylistManager.action.LOAD", null, context, Radio111251_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Both checks read the stored status, so they are true only while the last status written was
   * one of the two named states.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other classes set the playlist that the next EXPAND or SAVE will start from.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }
}
