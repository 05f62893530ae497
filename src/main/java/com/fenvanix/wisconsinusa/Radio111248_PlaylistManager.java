/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is kept twice: in the volatile
 * status field and, through setStatus, in a private preferences file under the key STATUS, which
 * the static readStatus helpers read from any context. The static currentPlaylist is the state the
 * actions share: a successful LOAD sets it, EXPAND reads it and replaces it with the built result,
 * and SAVE writes it out. As a result, EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand by flagging the running loader
 * or expander, because onHandleIntent would only reach it after the current job finished.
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

public class Radio111248_PlaylistManager extends IntentService {
    /**
     * Loader for the load or save in progress; volatile because onStartCommand and onDestroy, on
     * the main thread, mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the current EXPAND job, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast goes through it, so they reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it lives only in memory.
     */
    private static Playlist currentPlaylist;

    public Radio111248_PlaylistManager() {
        super("Radio111248_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, from the same private preferences file, and
     * returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenvanix.wisconsinusa.Radio111248.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted status rather than the instance field, so it answers correctly from
        // components that hold no reference to the service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND intent with SAVE_AFTER_EXPANDING moves from EXPANDING into SAVING through
     * savePlaylist, so both states count here.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Common prefix of the action and broadcast strings used below. The extra keys use the shorter
     * com.fenvanix.wisconsinusa.PlaylistManager.extra. prefix, which this does not cover.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.";
    }

    /*package*/ static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is set to 0, which
        // loadPlaylist treats as no age limit, so the stored playlist is accepted however old it
        // is; without the extra, the limit would default to one day.
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.LOAD", null,
                context, Radio111248_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; onHandleIntent and the broadcast helpers use it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone; only a load in progress is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is still running or pending is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives. The flags set here are what onHandleIntent and the expander check later.
            if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super below, which queues it for onHandleIntent,
                // where the CANCEL branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to fileName through a new PlaylistLoader held in playlistStore, then
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist or a null or empty name ends
     * as ERROR_SAVING with an error broadcast and no write. Called from the SAVE branch and after
     * an EXPAND.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || ("").equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before the loader exists, so from this point onDestroy no longer cancels
        // playlistStore.
        setStatus(PlaylistStatus.SAVING);

        try
        {
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }
            
            playlistStore.save(this, fileName);
            // SAVED is stored before the broadcast, so receivers that call readStatus already see
            // it.
            setStatus(PlaylistStatus.SAVED);

            Intent filesSavedIntent = new Intent();
            filesSavedIntent.setAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filesSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            filesSavedIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(filesSavedIntent);
        }
        catch (IOException e)
        {
            // An IOException from save sets ERROR_SAVING and sends the error broadcast with the
            // file name.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the name under STATUS with commit(), which writes
     * synchronously, so readStatus elsewhere sees the new value once this returns. It runs on the
     * worker thread, where the blocking write does not hold up the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.fenvanix.wisconsinusa.Radio111248.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed, for example ERROR_SAVING or CANCELLED_EXPANDING, so callers must call setStatus
     * first. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            errorIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

	/**
	 * Loads fileName into a new PlaylistLoader and returns its playlist only when the load
	 * succeeded and is fresh enough. Otherwise it returns null, with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING as decided below.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started, and a slow load does not add to it.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                // When the load is cancelled, the status is left unchanged; when it has an error,
                // it becomes ERROR_LOADING. Null is returned in both cases.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a timestamp of 1,000 ms and a now of 90,000,000 ms give an age of
                    // 89,999,000, which is over the one-day default of 86,400,000, so the playlist
                    // is STALE.
                    long age = now - playlistStore.timestamp; // Note loaded at is milliseconds

                    // A maxAge of zero or less turns the check off. When a limit is set, a
                    // negative age (a timestamp after now) counts as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Runs on the service's single worker thread and dispatches on the action. Every path ends in
     * a setStatus call followed by at most one result broadcast, or, after a save, two.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                // Without an explicit maximum age, playlists older than one day are stale
                long maxAge = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty file name skips the load and falls through to ERROR_LOADING
                // below.
                if (fileName != null && !("").equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load and wins over any result: a playlist
                    // loaded just before a CANCEL is dropped and CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a stale or failed
                            // load keeps the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;

                            playlistIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
                            playlistIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        return;
                    } else {
                        // The STATUS extra gives the reason loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(playlistIntent);
                        return;
                    }
                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

            }	else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the in-memory currentPlaylist, so a LOAD or setCurrentPlaylist
                // must come first; otherwise it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;

                Resources res = null;
                String[] files, descriptions, titles, trackTypes;

                // All four extras name string-array resources and the caller must supply them. A
                // missing extra gives 0, for which getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;

                // A null FILENAME also passes this test, so SAVE_AFTER_EXPANDING is still read and
                // savePlaylist then reports ERROR_SAVING.
                if (!("").equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedStations = null;

                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.baseUrl = playlistToExpand.baseUrl;
                                expander.baseUrl = playlistToExpand.baseUrl;
                                expander.path = playlistToExpand.imageUrl;
                                expander.baseUrl = playlistToExpand.baseUrl;

                                expandedStations = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expand takes precedence over a built result, which is discarded,
                // and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedStations != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist that was expanded, not the newly built
                    // one, and is notified before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedStations != null) {
                        Intent playlistIntent = new Intent();

                        playlistIntent.setAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedStations;

                        playlistIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", expandedStations.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }

                    // The save runs after PLAYLIST_EXPANDED is sent, so the status goes from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedStations, fileName);
                    }

                } else {
                    // A null result reports ERROR_EXPANDING with the id of the playlist that was
                    // to be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist or a missing FILENAME
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;

                String fileName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, fileName);

            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
	}

}
