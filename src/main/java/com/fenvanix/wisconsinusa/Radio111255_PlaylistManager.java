/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action. LOAD goes through loadPlaylist and stores the result in the static currentPlaylist.
 * EXPAND builds a new playlist from four string-array resources on top of currentPlaylist, and
 * SAVE writes currentPlaylist to a file through savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which also persists it to shared preferences so the static readStatus helpers
 * can check progress from other components, while a CANCEL intent is handled on the main thread in
 * onStartCommand.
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

public class Radio111255_PlaylistManager extends IntentService {
    public Radio111255_PlaylistManager() {
        super("Radio111255_PlaylistManager");
    }

    /**
     * Set in onCreate, which runs before any onHandleIntent call, and every broadcast here goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager = null;


    /**
     * Builds a LOAD intent for startService with a max age of 0, so loads started this way accept
     * a playlist of any age.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.LOAD", null, ctx, Radio111255_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same service instance reports a cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives one service instance: LOAD sets it, EXPAND reads it and replaces it
     * with the expanded playlist, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a playlist only when loading succeeds and the age check passes. Status ends as
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. On the isCancelled return it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so the age counts from the start of the attempt.
            long loadAttemptTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancelled loader returns without a status change, leaving onHandleIntent to
                // report CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: an attempt at 10000 ms with a loader timestamp of 4000 gives an age of
            // 6000, accepted for a max age of 6000 or more and STALE for 5000; a timestamp after
            // the attempt gives a negative age, which is STALE for any positive max age.
            long ageOfLoadedPlaylist = loadAttemptTime - loader.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if (maxAgeMillis <= 0 || (ageOfLoadedPlaylist >= 0 && ageOfLoadedPlaylist <= maxAgeMillis)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service hears of the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works without a running service instance; a
     * missing key yields UNKNOWN, and a stored string that is not a PlaylistStatus name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Equals the preference-file name used by setStatus and readStatus, followed by a dot.
     */
    public static String getPrefix() { return "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    /**
     * Saves only with a non-null playlist and a non-empty file name; otherwise, or when save
     * throws IOException, it ends in ERROR_SAVING and an error broadcast carrying the file name,
     * which may be null.
     */
    private void savePlaylist(Playlist playlist, String str) {
        IOException e;
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field, so onDestroy sees it but leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", str);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e3) {
                e = e3;
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call elsewhere sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String filenameForLoad, String idForExpand) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
        if (filenameForLoad != null) {
            intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filenameForLoad);
        }
        if (idForExpand != null) {
            intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", idForExpand);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they answer from
     * any component.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled unless a save is underway, and cancels a pending or
        // running expander.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order; a CANCEL intent also reaches here
        // after onStartCommand but matches no branch.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true for
                // the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to 86400000 ms, one day; intents from
                // buildLoadIntent carry 0 instead.
                long j = intent.getLongExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist currPlaylist = loadPlaylist(filename, j);
                // Cancellation wins over any result, so a playlist loaded just before a CANCEL is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (currPlaylist != null) {
                    if (currPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced only on success; a failed or stale load
                        // keeps the previous one.
                        currentPlaylist = currPlaylist;
                        broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", currPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded, as left by
                    // loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = currPlaylist.id;
                Playlist newPlaylist = null;
                // The resource ids default to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int soundsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off; a null name still reads the flag, and a
                // save with it then ends in ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in the field so a CANCEL or onDestroy on the main
                        // thread can cancel it during expand.
                        expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                        if (expander != null) {
                            String[] sounds = res.getStringArray(soundsResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.baseUrl = currPlaylist.baseUrl;
                            expander.baseUrl = currPlaylist.baseUrl;
                            expander.extras = currPlaylist.extras;
                            expander.extras = currPlaylist.extras;
                            newPlaylist = expander.expand(sounds, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so any playlist from a cancelled
                // expander is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // receivers calling getCurrentPlaylist see it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first and
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist turns a null or empty file name, or a null currentPlaylist, into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be working, so it signals
        // cancellation through the volatile fields; the intent still goes to super.onStartCommand,
        // which queues it for onHandleIntent.
        if (intent != null && "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
