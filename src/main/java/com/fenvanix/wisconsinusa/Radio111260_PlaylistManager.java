/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome through
 * local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static is* helpers can read progress from any component without a
 * service instance. A CANCEL intent is acted on in onStartCommand on the main thread: it flags the
 * service and cancels the active loader or expander, and the worker checks those flags after its
 * long steps. EXPAND and SAVE act on the current playlist, so they depend on an earlier LOAD,
 * EXPAND or setCurrentPlaylist.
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

public class Radio111260_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and outside callers: set by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirror of the last value written by setStatus; volatile because both the main thread
   * (onDestroy) and the worker thread read it. broadcastError copies it into the ERROR broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL in onStartCommand on the main thread, and never reset within this
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the current load or save, so a CANCEL or onDestroy can mark it cancelled
   * while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;

  public Radio111260_PlaylistManager() {
    super("Radio111260_PlaylistManager");
  }

  /**
   * Builds a LOAD request whose max age of 0 makes loadPlaylist accept the file whatever its
   * timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.LOAD", null, context, Radio111260_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or when the loader fails or is
   * cancelled. A failure sets ERROR_LOADING; on cancel the status is left as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    
    if (playlistFile != null) {
      try {
        // The time is taken before loading, so age is measured from when the load began; for
        // example, maxAge 86400000 and a file timestamp 3600000 ms earlier gives an age of
        // 3600000, which counts as fresh.
        long now = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        
        if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
          // a negative age counts as stale
          if (maxAge <= 0 || (now - playlistFile.timestamp >= 0 && now - playlistFile.timestamp <= maxAge)) {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only the fresh path notifies AudioService; the stale path returns null and leaves
            // the playlist unread.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (!playlistFile.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e) {
        playlist = null;
        // A missing file gets its own NOT_FOUND status, so the NOT_LOADED broadcast can tell it
        // apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, and returns UNKNOWN when nothing has been written
   * yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      s = PlaylistStatus.valueOf(status);
    }
      
    return s;
  }
  
  /**
   * Prefix of the action and broadcast names used here; the extra keys use a different prefix, one
   * without Radio111260.
   */
  public static String getActionPrefix() {
    return "com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  private void savePlaylist(Playlist pl, String fileName) {
    // A null playlist, as in SAVE before any load, or a null or empty name fails at once with an
    // ERROR broadcast and no file access.
    if (pl == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(pl);
    if (playlistFile == null) {
      return;
    }

    try {
      // On success, listeners get PLAYLIST_SAVED with the file name; an IOException instead yields
      // ERROR_SAVING through the ERROR broadcast.
      playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);

      broadcastManager.sendBroadcast(broadcastIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Writes the field and persists the status name with commit, which blocks until the value is
   * stored, so a static is* query made right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("STATUS", newStatus.name());
        spe.commit();
      }
    }
  }
  
  /**
   * Carries whatever status was set last, so callers set the failure status first; the file name
   * and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String fileName, String currentPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
    if (currentPlaylistId != null)
      broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);

    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here, just as LOADING does.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every handler path may broadcast, and onCreate runs before any intent
    // is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is busy while the status is SAVING is left alone, so a save in progress is not
    // marked cancelled; a pending or running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to 86400000 ms (24 hours); intents from createLoadIntent carry
        // 0, which turns the age check off.
        final long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist newPlaylist = null;

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        newPlaylist = loadPlaylist(fileName, maxAge);

        // Cancellation wins over any result: even a playlist that loaded is dropped and reported
        // as CANCELLED_LOADING.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if (newPlaylist != null) {
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
            broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        // Expansion starts from the static current playlist; when there is none, an ERROR
        // broadcast with no file name or id is sent.
        Playlist prevPlaylist = currentPlaylist;
        if (prevPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String currentPlaylistId = prevPlaylist.id;
        // The four ids default to 0 and are passed to getStringArray, so the intent must name real
        // string-array resources.
        int filesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // When the file name is null, equals returns false, so the flag alone decides;
        // savePlaylist then rejects the null name with ERROR_SAVING. An empty name never saves.
        saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Only the service flag is checked here, because the expander does not exist yet.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, prevPlaylist.id);
          return;
        }
        else if (prevPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);
            if (playlistExpander != null) {
              String[] allFiles = resources.getStringArray(filesId);
              String[] allTitles = resources.getStringArray(titlesId);
              String[] allDescriptions = resources.getStringArray(descriptionsId);
              String[] allTrackTypes = resources.getStringArray(trackTypesId);
              // Besides its id and name, the new playlist keeps the previous one's source,
              // category, description and image URL.
              playlistExpander.source = prevPlaylist.source;
              playlistExpander.category = prevPlaylist.category;
              playlistExpander.description = prevPlaylist.description;
              playlistExpander.imageUrl = prevPlaylist.imageUrl;
              newPlaylist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
            }
            else
              newPlaylist = null;
          }
        }
        else
          newPlaylist = null;

        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the previous playlist, because currentPlaylist is replaced only
          // below.
          AudioService.onPlaylistExpanded(prevPlaylist);

          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if (saveAfterExpanding) {
            // Saving runs within the same worker call, so the status moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, fileName);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist or the name is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // CANCEL is handled here on the main thread because onHandleIntent would see it only after
      // the running request finishes on the worker thread.
      if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          // The loader is cancelled by setting its state field directly, while the expander is
          // cancelled through its cancel method.
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service leads to onDestroy, which also cancels any pending loader or
        // expander.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued through the superclass, and onHandleIntent ignores it when
    // it arrives.
    return super.onStartCommand(intent, flags, startId);
  }
}
