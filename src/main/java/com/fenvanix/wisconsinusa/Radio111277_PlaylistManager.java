/*
 * Runs playlist loading, expansion and saving as queued background jobs, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. Each job updates a status that is kept both in memory and in
 * shared preferences, so the static query methods can read it from any context without a running
 * service. Results go out as local broadcasts. The current playlist lives in a static field: LOAD
 * fills it, EXPAND rebuilds it from string-array resources, and SAVE writes it to a file. CANCEL
 * is caught in onStartCommand on the main thread, so it takes effect while earlier intents are
 * still being handled in order on the worker thread.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111277_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast from this service goes through it and stays inside the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives any one service instance and can be shared with other components. A
     * successful LOAD or EXPAND replaces it, as does setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Read by onDestroy and broadcastError; volatile because onDestroy runs on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save, so a cancel from the main thread reaches whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
     * maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio111277_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader reports
     * cancelled or failed. When cancelled the status is left as the caller set it; when failed
     * it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began rather
                // than after reading finished.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMillis 86400000, a timestamp 90000000 ms before
                    // start is STALE. A timestamp after start gives a negative age, which also
                    // counts as STALE.
                    long playlistAge = start - loader.timestamp;
                        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before onHandleIntent sends
                            // its broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                } else if (loader.hasFailed()) {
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

    /**
     * Reads the persisted status, so callers need no bound service. It returns UNKNOWN when
     * nothing has been stored yet, and valueOf throws if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
            statusResult = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusResult;
    }

    private static final String SHARED_PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111277.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return "com.fenvanix.wisconsinusa.Radio111277.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, but onDestroy leaves it alone while the status is SAVING,
            // so a save is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio111277_PlaylistManager() {
        super(Radio111277_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only loads and expansions are cancelled here; a save in progress runs to completion.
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
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String playlistId = null;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is missing, and createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // If any cancel flag is set, the result is CANCELLED_LOADING even when a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                }
            } else {
                if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    playlist = null;
                    // Copied into a local so a concurrent setLoadedPlaylist cannot swap the source
                    // partway through.
                    Playlist storedPlaylist = loadedPlaylist;
                    if (storedPlaylist != null) {
                        playlistId = storedPlaylist.id;
                        int filesIdRes = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesIdRes = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsIdRes = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesIdRes = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                        // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename
                        // is not empty. A null filename passes this test, and savePlaylist then
                        // reports ERROR_SAVING.
                        boolean afterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // Checked before any resource arrays are read, so a cancel that came
                        // earlier skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, storedPlaylist.id);
                            return;
                        } else if (storedPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                               expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);
                                if (expander != null) {
                                    // All four arrays come from the resource ids in the intent
                                    // extras, which default to 0.
                                    String[] files = res.getStringArray(filesIdRes);
                                    String[] titles = res.getStringArray(titlesIdRes);
                                    String[] descriptions = res.getStringArray(descriptionsIdRes);
                                    String[] trackTypes = res.getStringArray(trackTypesIdRes);
                                    expander.description = storedPlaylist.description;
                                    expander.imageUrl = storedPlaylist.imageUrl;
                                    expander.author = storedPlaylist.author;
                                    expander.category = storedPlaylist.category;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            } else {
                                playlist = null;
                            }
                        }
                        // Cancellation is checked first, so a cancelled expander reports
                        // CANCELLED_EXPANDING even if build returned a playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion, while the
                            // broadcast carries the id of the built one.
                            AudioService.onPlaylistExpanded(storedPlaylist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Later SAVE intents write this expanded playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (afterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    if ((getActionPrefix() + "action.SAVE").equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever is currently loaded; if nothing is loaded, savePlaylist
                        // reports ERROR_SAVING.
                        savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
                    } else {
                        // CANCEL already took effect in onStartCommand, so here it is a no-op once
                        // it reaches the queue.
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag the loader or
        // expander the worker is using right now. After stopSelf, the intent is still passed to
        // super and queued.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
