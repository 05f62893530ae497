/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome to receivers in the app through LocalBroadcastManager. Each
 * status change goes into a volatile field and into SharedPreferences, so other components can
 * query progress through the static readStatus, isLoading, isSaving and isExpanding helpers
 * without binding to the service. The current playlist lives in a static field: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so one of them or setLastPlaylist must run first.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag work already running in
 * onHandleIntent.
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

public class Radio111254_PlaylistManager extends IntentService {
   
   /**
    * Holds the loader for the current load or save. It is volatile because the worker thread
    * writes it while onStartCommand and onDestroy read it on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Static, so it outlives any one service instance for as long as the process lives, and EXPAND
    * and SAVE intents can find it later.
    */
   private static Playlist lastPlaylist;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the status last written to SharedPreferences. It feeds the STATUS extra of result
    * broadcasts and the saving check in onDestroy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
    * same instance also reports as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   
   /**
    * The action strings of this class begin with this prefix, but the extra keys use a shorter
    * prefix without the Radio111254 part.
    */
   public static String getKeyPrefix() {
      return "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.";
   }
   
   public Radio111254_PlaylistManager() {
      super("Radio111254_PlaylistManager");
   }
   
   /**
    * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when maxAge
    * > 0. The one-day default in onHandleIntent applies only when the extra is missing.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.LOAD", null, context, Radio111254_PlaylistManager.class);
      intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * EXPANDING counts as both loading and saving, since an expansion may end with a save.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Reads the same preferences file that setStatus writes. It returns UNKNOWN when no status has
    * been stored, and valueOf throws IllegalArgumentException if the stored string is not a
    * constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return returnValue;
   }
   
   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }
   
   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }
   
   static boolean isExpanding(ContextWrapper wrapper) {
      return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      
      // Acquired here because every result and error path in onHandleIntent sends through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
      
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // If the cancel action is requested, stop loading.
      if (intent != null) {
         String action = intent.getAction();
         // This runs before the base class queues the intent, so it can reach the load or
         // expansion currently running. The queued CANCEL later reaches onHandleIntent, which does
         // nothing with it.
         if ("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      
      // The base class still queues the intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy() {
      // A save in progress keeps its loader running. Only a load is cancelled when the service is
      // destroyed.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is briefly true even
            // for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename ends the request with ERROR_LOADING. A null name is left
            // out of the error broadcast.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result, so a playlist that finished loading
               // just before a CANCEL is discarded. An expander left over from an earlier
               // cancelled EXPAND on this instance also makes the load report as cancelled.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (loadedPlaylist != null) {
                  if (loadedPlaylist != null) {
                     Intent resultsIntent = new Intent();
                     resultsIntent.setAction("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist replaces the shared one that later EXPAND and SAVE
                     // intents read.
                     lastPlaylist = loadedPlaylist;
                     resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                     resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     broadcaster.sendBroadcast(resultsIntent);
                  }
               } else {
                  Intent resultsIntent = new Intent();
                  resultsIntent.setAction("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND. It is
                  // still LOADING if the loader was cancelled.
                  resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
                  resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(resultsIntent);
               }
            }
         } else if ("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands the shared playlist from four parallel string-array resources whose IDs
            // arrive as extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = lastPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               playlistId = playlist.id;
               boolean saveAfterExpanding = false;
               // A missing ID stays 0, and Resources.getStringArray rejects 0 with
               // Resources.NotFoundException.
               int filesResourceId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResourceId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResourceId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesResourceId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
               // A null filename passes this test because "".equals(null) is false, so the save
               // flag is still read. savePlaylist then rejects the null name and reports
               // ERROR_SAVING.
               if (!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else {
                  if (playlist != null) {
                     Resources resources = getResources();
                     if (resources != null) {
                        // The expander is stored in the field before expansion starts, so a CANCEL
                        // arriving meanwhile can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                           String[] files = resources.getStringArray(filesResourceId);
                           String[] titles = resources.getStringArray(titlesResourceId);
                           String[] descriptions = resources.getStringArray(descriptionsResourceId);
                           String[] trackTypes = resources.getStringArray(typesResourceId);
                           expander.description = playlist.description;
                           expander.author = playlist.author;
                           expander.category = playlist.category;
                           expander.imageUrl = playlist.imageUrl;
                           expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // Cancellation takes precedence over a null result, so a cancelled expansion
               // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
               if ((expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (expandedPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist from before expansion, because the variable
                  // is reassigned to the expanded one only on the next line.
                  AudioService.onPlaylistExpanded(playlist);
                  playlist = expandedPlaylist;
                  if (playlist != null) {
                     Intent resultsIntent = new Intent();
                     resultsIntent.setAction("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     lastPlaylist = playlist;
                     resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(resultsIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                  // and then SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               }
            }
         } else if ("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
            // When no playlist has been loaded or expanded yet, lastPlaylist is null and
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
         } else if ("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   /**
    * Returns a playlist only when the file loads and is fresh. Otherwise it returns null with the
    * status set to STALE, ERROR_LOADING or NOT_FOUND, and after a cancellation the status is left
    * at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) { 
         try {
            // The time is taken before loading, so time spent in load does not count toward the
            // age.
            long now = System.currentTimeMillis();
            // Load the playlist from the given file.
            loader.load(
               this,
               filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
               // 90000000 > maxAge, so the status becomes STALE. A timestamp in the future gives a
               // negative age and is also treated as STALE.
               long age = now - loader.timestamp;
               // If max age is specified, check age.
               if (maxAge > 0L && (age < 0 || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (!loader.isCancelled()) {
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
   
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // The field is replaced, so after a save, CANCEL and onDestroy see this save loader
         // rather than the one from the last load.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(
               this,
               filename);
            setStatus(PlaylistStatus.SAVED);
            Intent resultsIntent = new Intent();
            resultsIntent.setAction("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(resultsIntent); 
            // Returning here skips the error path below. Rejected input and an IOException both
            // fall through to it.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * commit writes synchronously on the worker thread, so readStatus in other components sees the
    * new value once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent resultsIntent = new Intent();
      resultsIntent.setAction("com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.ERROR");
      resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so each caller sets the failure status before calling
      // this method.
      resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         resultsIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(resultsIntent); 
   }

}
