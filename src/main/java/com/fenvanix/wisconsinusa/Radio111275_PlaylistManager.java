/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in a private preferences file, so the static helpers can report
 * progress to other components without binding to the service. Results travel back as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist
 * itself is handed over through the static currentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread so it can flag the running loader or expander instead of
 * waiting in the queue.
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
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Radio111275_PlaylistManager extends IntentService {

    // Prefix of actions, broadcasts and the preferences file
    static final String PLAYLIST_MANAGER_PACKAGE = "com.fenvanix.wisconsinusa.Radio111275.PlaylistManager";
    // Prefix of the intent extras
    static final String EXTRA_PACKAGE = "com.fenvanix.wisconsinusa.PlaylistManager";

    static final String ACTION_LOAD = PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
    static final String ACTION_SAVE = PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PACKAGE + ".broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";

    /**
     * Used only when a LOAD intent carries no max-age extra; 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

    /**
     * Set from the main thread by a CANCEL intent and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcast extras take their status
     * name from here, so it must be set before a broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Points to the loader of the current load or save; savePlaylist replaces it with a loader
     * wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is how loaded or expanded playlists reach
     * other components; the broadcasts carry only the id.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Includes the trailing dot, so every ACTION_ and BROADCAST_ name above begins with this
     * prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
     * into the enum constant that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which requires maxAgeMs > 0, so
     * this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    public Radio111275_PlaylistManager() {
        super("Radio111275_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast below goes through it, so they reach
        // only receivers inside this app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, along with any pending or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before any checks, so isLoadingOrExpanding sees the work from
            // the moment the intent is taken.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default; createLoadIntent always passes 0,
                // which disables the age test.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoadedPlaylist(filename, playlist);
                    } else {
                        broadcastNotLoadedPlaylist(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                // Expansion works on the playlist already held in currentPlaylist, so a LOAD must
                // have succeeded first.
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plid = (pl != null ? pl.id : null);
                // Each id defaults to 0, which names no resource, so the caller must supply all
                // four arrays; getStringArray throws Resources.NotFoundException for an id it
                // cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trcktpsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the flag says.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts skips building the expander
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a CANCEL handled on the main
                        // thread can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] trcktps = res.getStringArray(trcktpsResId);
                            expander.baseUrl = pl.baseUrl;
                            expander.baseUrl = pl.baseUrl;
                            expander.extras = pl.extras;
                            expander.extras = pl.extras;
                            // The four arrays go to expand together, and build turns the
                            // expander's result into a new Playlist.
                            expandedPlaylist = expander.expand(files, titles, descrs, trcktps).build();
                        }
                    }
                }
                // A cancelled expansion wins over any built result, as on the load path.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    // broadcastExpandedPlaylist also makes the expanded playlist the current one,
                    // so a later SAVE intent writes the expanded version.
                    broadcastExpandedPlaylist(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Saving runs in the same worker call, so its SAVED or ERROR_SAVING status
                        // replaces EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, unlike onHandleIntent, so a cancel acts at once instead of
            // waiting behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any pending or running loader
                // or expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the 24-hour default and a playlist saved 25 hours ago, age is
                    // 90,000,000 ms, above 86,400,000, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative age, also treated as
                    // stale.
                    long age = current - loader.timestamp;
                    if (maxAgeMs > 0L && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of a fresh playlist here, before the load broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist get the playlist named in
            // the broadcast.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds this saving loader; onDestroy does not cancel it because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Success returns here; every other path, including a null playlist or empty
                // filename, falls through to ERROR_SAVING.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so each caller sets the failure status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }
}
