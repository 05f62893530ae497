/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome by local broadcast. Load reads a file through a
 * PlaylistLoader, rejects it when it is older than an age limit, and stores the result in the
 * static currentPlaylist. Expand rebuilds that current playlist from four string-array resources
 * through a PlaylistExpander and may then save it, while save writes currentPlaylist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static helpers without binding. Cancel is acted on in
 * onStartCommand on the main thread, which flags the worker and stops the live loader and
 * expander; the worker checks those flags after each long step.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111261_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through getCurrentPlaylist/setCurrentPlaylist; a
     * successful load or expand replaces it, and expand and save read from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to stop a running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and read on the worker thread; nothing shown
     * resets it to false.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio111261_PlaylistManager() {
        super("Radio111261_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service explicitly, so the intent is delivered to onHandleIntent on the
        // worker thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111261_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A 0 limit turns the age check off; if the extra were left out, onHandleIntent would fall
        // back to a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, cancelled, aborted, missing or unreadable. Those
     * cases set STALE, NOT_FOUND or ERROR_LOADING. Abort sets ERROR_LOADING; cancel leaves the
     * status unchanged, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Stays null on every path except a successful, uncancelled and fresh load.
        Playlist playlist = null;

        // Load playlist
        loader = new Playlist.PlaylistLoader();
        // Only the two catch blocks change this, and it is applied once after the try, so a
        // missing file gives NOT_FOUND and any other I/O failure gives ERROR_LOADING.
        PlaylistStatus new_status = PlaylistStatus.UNKNOWN;
        if(loader != null)
        {
            try
            {
                // The time is taken before load() so the age is measured from when loading began,
                // not from when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Reject the playlist if it is older than the maximum age
                    long loaded_playlist_age_milli_secs = now - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // days ago, the age is 172,800,000 ms, which is over the limit, so the result
                    // is STALE; a timestamp in the future gives a negative age and is treated as
                    // STALE too.
                    if(maxAgeMilliSecs > 0L &&
                            (loaded_playlist_age_milli_secs < 0L || loaded_playlist_age_milli_secs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this); // isCancelled() and isAborted() are false
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends any broadcast about this
                    // load.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                new_status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                new_status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if(new_status != PlaylistStatus.UNKNOWN)
        {
            setStatus(new_status);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that setStatus writes, so any component with a
        // context sees the worker's latest status.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            // The stored string is a PlaylistStatus name written by setStatus, and valueOf maps it
            // back to the constant; with no stored key the result stays UNKNOWN.
            String value = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    private static final String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager";

    private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111261.PlaylistManager.";

    public static String getActionPrefix()
    {
        // Action and broadcast names share this prefix, while the extra keys below use their own,
        // different prefix.
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts out true so that a null or empty playlist or filename goes straight to the error
        // branch; it is cleared only once the inputs are valid and set again if writing throws.
        boolean error = true;

        // Save the playlist
        if(playlist != null && filename != null && !"".equals(filename))
        {
            error = false;

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            else
            {
                try {
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast so that a receiver reading the status
                    // gets the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is passed as given and may be null; broadcastError simply leaves out
            // any null extras.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit() writes synchronously on the calling thread, so the new status is on disk before
        // the next step runs.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
            if(sharedPrefsEd != null)
            {
                sharedPrefsEd.putString("STATUS", status.name());
                sharedPrefsEd.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind from this status, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These three helpers read the persisted status instead of the field, so they work from
        // other components that have no reference to the service.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Obtains the local broadcaster used for all notifications
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop loading (unless saving) or expanding
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED;
        }

        // Any expander that is still pending or running is cancelled before the service is torn
        // down.
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent An intent with params to be handled by this service. The following extras are
     *               filled in by the caller:<ul>
     *               <li><code>FILENAME</code>: For load/ save intents it refers to the file to
     *               use. For expand intents it refers to the file to save the expanded playlist
     *               to.</li>
     *               <li><code>MAX_AGE_MILLISECS</code>: For load intents it limits the maximum age
     *               allowed (set it to 0 to skip age check).</li>
     *               <li><code>FILES_RES_ID</code>: For expand intents only it references the string
     *               array resource containing the names of the files</li>
     *               <li><code>TITLES_RES_ID</code>: For expand intents only it references the string
     *               array resource containing the titles</li>
     *               <li><code>DESCRIPTIONS_RES_ID</code>: For expand intents only it references the
     *               string array resource containing the descriptions</li>
     *               <li><code>TRACK_TYPES_RES_ID</code>: For expand intents only it references the
     *               string array resource containing the track types
     *               </li>
     *               <li><code>SAVE_AFTER_EXPANDING</code> For expand intents only it is a flag (false
     *               by default) to indicate whether to save the playlist after expanding it or not.
     *               </li>
     *
     *               </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole
                // request, including the filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing entirely;
                // createLoadIntent always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Only broadcast playlist loaded if it has not been cancelled already
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader neither failed nor was
                // cancelled.
                if(playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

                if (playlist != null)
                {
                    // Set the current playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand left in the static
                // field.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String saved_playlist_id = playlistToExpand.id;
                boolean save = false;
                // Each resource ID defaults to 0 when absent, so callers must supply all four
                // array IDs before getStringArray reads them.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test; save is then set, and savePlaylist
                // reports ERROR_SAVING because the name is null.
                if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                {
                    save = true;
                }

                Playlist playlist = null;

                // A cancel that arrived before this intent ran stops it before any resources are
                // read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null)
                        {
                            String[] streams = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);
                            // The expanded playlist takes over the id, name, description, category
                            // and image URL of the playlist being expanded.
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.category = playlistToExpand.category;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            playlist = expander.expand(streams, titles, descriptions, track_types)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during expansion throws away the built playlist rather
                // than publishing it.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, saved_playlist_id);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // static field and the broadcast below get the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if(save)
                    {
                        // Saving follows the broadcast, so receivers see EXPANDED first and then
                        // SAVED or an error for the save.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, saved_playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist once the arguments are known to
                // be valid.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here - cancelling is handled in onStartCommand
                ;
            }
        }
    }

    // Stops current load or expand operation by state and notifies the operations are cancelled
    // through the cancelled flag
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread even while the worker is busy with an earlier
        // intent, which lets a cancel act immediately.
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    // The stopped state and the cancelled flag are written through volatile
                    // fields, so the worker thread sees them when it next checks.
                    loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }

                // Exit because we're being stopped
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
