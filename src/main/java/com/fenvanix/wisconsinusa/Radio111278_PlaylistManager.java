/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through in-process local broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static readStatus helpers let
 * other components poll progress without binding to the service. A load stores its result in the
 * static currentPlaylist, and the expand and save actions work on that same playlist. An expand
 * therefore needs a load or setCurrentPlaylist first. A cancel intent is handled early in
 * onStartCommand on the main thread, which sets flags that the running worker checks after loading
 * or expanding.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111278_PlaylistManager extends IntentService {
    /**
     * With its trailing dot it prefixes the action and broadcast names; with the dot cut off it
     * names the SharedPreferences file that holds the status.
     */
    private static final String prefix = "com.fenvanix.wisconsinusa.Radio111278.PlaylistManager.";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = prefix + "broadcast.ERROR";
    /**
     * The public extra keys are read by receivers of the broadcasts and set by callers, so they
     * must match on both sides.
     */
    public static final String PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
    public static final String FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING =
        "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * It is static, so it outlives a single service instance and is shared with the static getters
     * and setters; the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted;
     * without this extra the handler defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio111278_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the file is missing, unreadable, too old, empty or cancelled. Status
     * records the first four cases; the last one leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // For example, with a one-day limit of 86400000 a file stamped two hours
                    // earlier has an age of 7200000 and is FRESH; a timestamp in the future gives
                    // a negative age and is STALE.
                    if (maxAgeMillis <= 0 ||
                        ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation, so it can be told even when the load is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                    /*
                     * The file is older than the allowed age.
                     */
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Reads the status written by setStatus from any context. With no stored value it returns
     * UNKNOWN, and valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            prefix.substring(0, prefix.length() - 1), 0);
        if ((settings != null) && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Lets other code seed the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(Radio111278_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
            prefix.substring(0, prefix.length() - 1), 0);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    public Radio111278_PlaylistManager() {
        super("Radio111278_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is running, so a partly written file is not
        // abandoned; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.isRunning() ||
                playlistFile.isPending()))
    /*
     * Do not cancel a save in progress.
     */
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND, SAVE and CANCEL intents are handled one
     * at a time, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // default maximum age: one day
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the onStartCommand flag, the loader's own state,
                    // or the expander, and any of these makes the result count as cancelled.
                    if (!cancelled &&
                        (playlistFile == null ||
                            !playlistFile.isCancelled()) &&
                        (expander == null ||
                            !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // It is replaced before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra(FILENAME, filename);
                                intent2.putExtra(PLAYLIST_ID,
                                    playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            intent2.putExtra(STATUS, status.name());
                            intent2.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(intent2);
                            return;
                        }
                    } else {
                        // This reports an ERROR broadcast with CANCELLED_LOADING, not
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                Playlist playlistWithoutStartDatetime;
                Resources resources = null;
                // Expansion needs a playlist that is already in memory; without one it fails at
                // once with ERROR_EXPANDING and no id.
                if ((playlistWithoutStartDatetime = currentPlaylist) !=
                    null) {
                    playlistId = playlistWithoutStartDatetime.id;
                    // The caller must supply all four string-array resource ids; the arrays are
                    // read by these ids later and passed to expand together.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
                        0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
                        0);
                    String playlistFilename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(playlistFilename)) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWithoutStartDatetime.id);
                        playlist = null;
                        return;
                    } else if (playlistWithoutStartDatetime != null &&
                        (resources =
                            Radio111278_PlaylistManager.this.getResources()) !=
                            null) {
                        // The expander starts from the current playlist's id and name, and the
                        // next lines copy its description, author, category and image URL.
                        expander = new Playlist.PlaylistExpander(
                            playlistWithoutStartDatetime.id,
                            playlistWithoutStartDatetime.name);
                        if (expander != null) {
                            String[] trackFiles = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistWithoutStartDatetime.description;
                            expander.author = playlistWithoutStartDatetime.author;
                            expander.category = playlistWithoutStartDatetime.category;
                            expander.imageUrl = playlistWithoutStartDatetime.imageUrl;
                            playlist = expander.expand(trackFiles, trackTitles,
                                trackDescriptions,
                                trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                    // Cancellation during expand wins over any built playlist, so nothing is
                    // published or saved.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, and
                        // currentPlaylist is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(playlistWithoutStartDatetime);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs on this thread after the EXPANDED broadcast, so the status
                        // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads the static playlist, so a save without an earlier load or
                // expand reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread because onHandleIntent would see it only
        // after the current task ends. The flag stays set for the rest of this instance, so later
        // loads and expands queued to it report cancellation.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
