/*
 * Keeps the in-memory map of audio items for one named cache file and runs the worker services
 * that download items and that load, save and update cache files, as an Android service that
 * activities bind to or send actions to. Work goes out as intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Results come back as local broadcasts
 * to four inner receivers, which update the current map and rebroadcast the new states to
 * activities and fragments. A static registry maps file names to map objects, so a map can be
 * found again by name, including by a save request that carries only the name. Shared fields track
 * the current, loading and saving file names, the keys of pending downloads and a count of active
 * downloads that keeps the foreground notification up; onCreate must run before any receiver or
 * broadcast is used.
 */
package com.fenvanix.wisconsinusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TrackInfoLoader methods and the other public accessors forward to the current map and fall
 * back to empty answers once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    //Unique identifier for foreground notification
    private static final int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;
    /**
     * Built lazily by getNotificationBuilder and reused for every update, so text set for one
     * download stays until it is set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Obtained in onCreate; the progress handler uses it to refresh the foreground notification
     * under the same id.
     */
    private NotificationManager notificationManager;

    //When was the cache last changed (in-memory)
    private long lastChanged;
    //When was the cache last saved
    private long lastSaved;
    //Local broadcasts to and from activities/fragments and worker services
    LocalBroadcastManager broadcastManager;

    //Keep all AudioCacheMaps for reference later
    private static Map<String, AudioCacheMap> caches;

    /**
     * Adds, replaces or removes the entry for a file name in the static registry, creating the
     * concurrent map on first use. A null or empty name is ignored, and a null cache removes the
     * name's entry instead of storing null. Because the registry is static, an entry outlives this
     * service instance until it is removed.
     */
    public static void registerCache(String pFilename, AudioCacheMap pCache)
    {
        if ((pFilename != null) && (pFilename.length() > 0))
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            // Always true after the lazy creation above; the put or remove below therefore runs
            // for every non-empty name.
            if (caches != null)
            {
                if (pCache != null)
                {
                    caches.put(pFilename, pCache);
                }
                else
                {
                    caches.remove(pFilename);
                }
            }
        }
    }

    /**
     * Looks a map up by file name in the static registry; returns null for a null or empty name,
     * before the registry has been created, or when nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String pFilename)
    {
        AudioCacheMap cache = null;

        if ((pFilename != null) && (pFilename.length() > 0))
        {
            if (caches != null)
            {
                cache = caches.get(pFilename);
            }
        }

        return(cache);
    }

    /**
     * Starts a save of the current map to the current file only when hasUnsavedChanges reports a
     * change after the last completed save. Nothing happens if a save of the same file is already
     * running, because startSaver ignores that case.
     */
    private void saveChangedCache()
    {
        boolean changed = hasUnsavedChanges();

        if (changed)
        {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Records in private SharedPreferences, under the key "notfound_" plus the file name, that the
     * file should not be loaded again; mergeCacheFile reads the same key to skip it. A null or
     * empty name writes nothing. apply() updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    private static void markNotFound(Context pContext, String pFile)
    {
        if ((pFile != null) && (pFile.length() > 0))
        {
            SharedPreferences pref = pContext.getSharedPreferences
                    (
                            "AudioCacheService",
                            MODE_PRIVATE
                    );
            if (pref != null)
            {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null)
                {
                    // The flag is only ever set to true here; no code in this class clears it.
                    edit.putBoolean("notfound_" + pFile, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Start the AudioCacheSaver service to save the cache to persistent store.
     * @param pFilename name of the cache file.
     * @param pCache the cache itself.
     */
    private void startSaver(String pFilename, AudioCacheMap pCache)
    {
        // Requests with an empty name or a null map are dropped without any broadcast.
        if ((pFilename != null) && (pFilename.length() > 0) && (pCache != null))
        {
            // Only one save per file name runs at a time; a second request for the name in
            // savingFilename is ignored until the saver reports SAVED, CANCELLED or ERROR, which
            // reset savingFilename to "".
            if (!pFilename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is registered under that name
                // first to make it reachable through getCache.
                registerCache(pFilename, pCache);

                intent.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", pFilename);

                savingFilename = pFilename;
                // The start time, not the finish time, later becomes lastSaved. Example: a save
                // starts at 1000 ms, an item changes at 1500 ms, SAVED arrives at 2000 ms;
                // lastSaved becomes 1000, lastChanged is 1500, so the change still counts as
                // unsaved and the next saveChangedCache saves again.
                savingTimestamp = System.currentTimeMillis();

                // On Android 8 and later this starts the saver as a foreground service; on older
                // versions it is an ordinary startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Change the current cache to the indicated one. If no cache object exists for the file,
     * a new one is created and the file is loaded.
     * @param pFilename name of the cache file.
     * @param pMerge if true, merge the previous current cache into the existing cache object.
     */
    private void switchCache(String pFilename, boolean pMerge)
    {
        // A registered map means the file is already in memory, so no load is started; otherwise a
        // fresh map is registered at once and filled from disk asynchronously.
        AudioCacheMap repository = AudioCacheService.getCache(pFilename);
        if (repository == null)
        {
            AudioCacheMap previous = cache;
            // The new map gets both listeners so its state changes and file deletions reach this
            // service's broadcasts.
            cache = new AudioCacheMap(fileDeleteListener);
            cache.statusListener = statusCallback;
            // When merging, the entries of the map being replaced are copied into the new one, so
            // items tracked before the switch are kept under the new file name.
            if (pMerge && (previous != null))
            {
                cache.merge(previous);
            }
            AudioCacheService.registerCache(pFilename, cache);
            // loadFile starts AudioCacheLoader; its LOADED broadcast comes back to
            // AudioCacheLoaderReceiver, which calls switchCache again for the same name and then
            // takes the registered branch.
            loadFile(pFilename);
        }
        else
        {
            // A map taken from the registry may carry listeners of an earlier instance, so they
            // are pointed at this service again.
            repository.deleteListener = fileDeleteListener;
            repository.statusListener = statusCallback;
            // The identity check avoids merging a map into itself; this is the case when LOADED
            // arrives for the map that was registered just before the load.
            if (pMerge && (cache != null) && (repository != cache))
            {
                repository.merge(cache);
            }
            cache = repository;
        }
        // currentFilename changes in both branches, so later downloads are tagged with the new
        // name and later saves go to the new file.
        currentFilename = pFilename;
    }

    /**
     * Used by saveChangedCache and by the SAVE_CACHE action with ONLY_IF_CHANGED set.
     */
    private boolean hasUnsavedChanges()
    {
        // The cache counts as unsaved when the last in-memory change is later than the start of
        // the last completed save of the current file.
        return(lastChanged > lastSaved);
    }

    /**
     * A listener to notify the activities/fragments that bind to this service when events occur.
     */
    private TrackInfoLoader.StatusListener externalStatusListener;

    /**
     * Attached to the current map as its status listener; each state change of an item passes
     * through here.
     */
    private TrackInfoLoader.StatusListener statusCallback = new TrackInfoLoader.StatusListener()
    {
        public void onStatusChanged(String pItem, CacheItem.CacheState pState)
        {
            // Every item state change, including DOWNLOADING and PROGRESS-related ones set by the
            // receivers, marks the map dirty so the next saveChangedCache writes it out.
            lastChanged = System.currentTimeMillis();

            //Broadcast the status change to activities/fragments
            Intent i = new Intent();
            i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, so a receiver can turn it back with
            // CacheItem.CacheState.valueOf.
            i.putExtra("com.fenvanix.wisconsinusa.extra.STATUS", pState.name());
            i.putExtra("com.fenvanix.wisconsinusa.extra.FILE", pItem);
            broadcastManager.sendBroadcast(i);

            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(pItem, pState);
        }
    };

    //External listener for file delete callbacks.
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        // Receives the outcome of a file deletion that the map performs itself and turns it into a
        // DELETED broadcast or an ERROR broadcast with a localized message naming the target path.
        public void onFileDeleted(String pFrom, String pTarget, boolean pSuccess)
        {
            if (pSuccess)
            {
                broadcastDeleted(pFrom, pTarget);
            }
            else
            {
                broadcastErrorMessage(pFrom, getString(R.string.unable_to_delete_file, pTarget));
            }
        }
    };

    /**
     * Created with the instance so the accessors have a map before onCreate; onCreate replaces it
     * only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(fileDeleteListener);

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file name that was current
     * when its download was started, and that name decides whether the result belongs to the
     * current map or must be written to another cache file by AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action = pIntent.getAction();

            String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as a different file.
            boolean same_filename = ((filename != null) ? (filename.equals(currentFilename)) : false);

            //Download started
            if ("com.fenvanix.wisconsinusa.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    //If the download belongs to another cache file and the item is unknown we do nothing
                    boolean found = (!same_filename ? cache.contains(from) : true);
                    if (found)
                    {
                        String target = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.TO_PATH");

                        //Mark in the cache (memory)
                        cache.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Records the key as a download of this instance; isQueued relies on this
                        // set when the DOWNLOADED, CANCELLED and ERROR results arrive.
                        addPendingDownload(from);

                        //Broadcast the DOWNLOADING state to activities/fragments
                        Intent i = new Intent();
                        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", from);
                        i.putExtra("com.fenvanix.wisconsinusa.extra.TO_PATH", target);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            //This broadcast is received when a file has been downloaded
            // by FileDownloader to local storage
            if ("com.fenvanix.wisconsinusa.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
                if ((from == null) || (from.length() == 0))
                {
                    return;
                }
                boolean handled = false;

                //If the download belongs to the current cache or the item is known
                boolean found = (!same_filename ? cache.contains(from) : true);
                if (found)
                {
                    String target = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.TO_PATH");

                    //Save the downloaded value to memory cache only
                    cache.setDownloaded(from, true);
                    // The downloaded flag and the state are set in memory only; the file is
                    // written later by saveChangedCache or by an explicit save.
                    cache.setState(from, CacheItem.CacheState.DOWNLOADED);

                    //If autoplay parameter was set by caller, do it now
                    boolean autoPlay = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent last = (PendingIntent) pIntent.getParcelableExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT");
                        if (last != null)
                        {
                            try
                            {
                                last.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Must be computed before the key is removed from pendingDownloads below,
                    // otherwise isQueued would always be false. It is true only for a download
                    // that belongs to another cache file and was not started by this instance;
                    // such a download never added to activeDownloads here, so the counter is left
                    // alone.
                    boolean async = ((!same_filename && !isQueued(from)));
                    handled = async;

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);

                        // The set is dropped when empty, so isQueued short-circuits on null and a
                        // fresh set is made by the next addPendingDownload.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //Broadcast the DOWNLOADED state to activities/fragments
                    broadcastDownloaded(from, target);

                    if (!handled)
                    {
                        // Each finished, cancelled or failed download of this instance releases
                        // one count taken in download.
                        --activeDownloads;

                        // When the last active download ends, the map is saved if it changed and
                        // the foreground notification is removed; the count is clamped at 0 so a
                        // surplus result cannot make it negative.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }

                //If the download belongs to another cache file, let AudioCacheUpdater
                // store the result in that file.
                if (!same_filename)
                {
                    String target = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.TO_PATH");
                    if ((filename != null) && !filename.isEmpty())
                    {
                        if ((from != null) && !from.isEmpty())
                        {
                            if ((target != null) && !target.isEmpty())
                            {
                                Intent intentSend = new Intent("com.fenvanix.wisconsinusa.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (pIntent != null)
                                {
                                    // All extras of the downloader's broadcast, including the
                                    // autoplay flags, are copied first; the three explicit extras
                                    // below then set the file name, the key and the local path for
                                    // the updater.
                                    intentSend.putExtras(pIntent.getExtras());
                                }

                                intentSend.putExtra("com.fenvanix.wisconsinusa.extra.AUDIO_CACHE_FILENAME", filename);
                                intentSend.putExtra("com.fenvanix.wisconsinusa.extra.KEY", from);
                                intentSend.putExtra("com.fenvanix.wisconsinusa.extra.PATH", target);

                                // The updater's result returns as an AudioCacheUpdater broadcast
                                // to AudioCacheUpdaterReceiver.
                                ContextCompat.startForegroundService(AudioCacheService.this, intentSend);
                            }
                        }
                    }
                }
            }
            //This broadcast is received when a file is being downloaded by FileDownloader.
            if ("com.fenvanix.wisconsinusa.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    //If the download belongs to another cache file and the item is unknown we do nothing.
                    boolean found = (!same_filename ? cache.contains(from) : true);
                    if (found)
                    {
                        long progress = pIntent.getLongExtra("com.fenvanix.wisconsinusa.extra.PROGRESS_BYTES", 0);
                        long max = pIntent.getLongExtra("com.fenvanix.wisconsinusa.extra.TOTAL_BYTES", 0);

                        String target = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.TO_PATH");
                        // The notification shows only the last segment of the target path.
                        // Example: "/files/audio/song.mp3" gives "song.mp3"; a path with no '/'
                        // but with '\\' is split at the backslash; a path with neither is shown
                        // whole, and a null path shows "".
                        String filetitle = "";
                        if (target != null)
                        {
                            int slash = target.lastIndexOf('/');
                            if (slash < 0)
                                slash = target.lastIndexOf('\\');
                            if (slash >= 0)
                                filetitle = target.substring(slash + 1);
                            else
                                filetitle = target;
                        }

                        //Update the Notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filetitle)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Using the id passed to startForeground replaces the foreground
                        // notification in place rather than adding a new one; setOnlyAlertOnce
                        // keeps these updates silent.
                        notificationManager.notify
                                (
                                        AUDIO_DOWNLOAD_NOTIFICATION,
                                        notification
                                );
                    }
                }
            }
            //This broadcast is received if the operation was being cancelled.
            if ("com.fenvanix.wisconsinusa.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
                if ((from == null) || (from.length() == 0))
                {
                    return;
                }

                //If the download belongs to the current cache or the item is known
                boolean found = (!same_filename ? cache.contains(from) : true);
                if (found)
                {
                    //Mark in the cache (memory)
                    cache.setState(from, CacheItem.CacheState.CANCELLED);

                    // Only downloads of the current file or ones queued by this instance took a
                    // count in download, so only these release one here.
                    if (same_filename || isQueued(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            //This broadcast is received if there was a problem with the download operation.
            if ("com.fenvanix.wisconsinusa.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
                if ((from == null) || (from.length() == 0))
                {
                    return;
                }

                //If the download belongs to the current cache or the item is known
                boolean found = (!same_filename ? cache.contains(from) : true);
                if (found)
                {
                    //Mark in the cache (memory)
                    cache.setState(from, CacheItem.CacheState.ERROR);

                    //Propagate the error message.
                    String errorMessage = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                    // A message from the downloader travels to the UI in the FILE extra; without
                    // one, broadcastError sends an empty FILE extra.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        //Broadcast the ERROR to activities/fragments
                        Intent i = new Intent();
                        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.fenvanix.wisconsinusa.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(i);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Same release of the pending key and the active count as for a cancelled
                    // download.
                    if (same_filename || isQueued(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //The filename currently being saved. Prevents multiple saves of the same file.
    private String savingFilename;
    //When the save in progress was started
    private long savingTimestamp;
    /**
     * Registered once in onCreate through getSaverReceiver and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver results. Only the result for the file in savingFilename is acted on;
     * results for other names are ignored, which keeps an old result from ending a newer save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action = pIntent.getAction();

            if ("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");

                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        // lastSaved moves only when the saved file is still the current one; a
                        // save of a file that was switched away from must not make the new current
                        // map look saved.
                        if (filename.equals(currentFilename))
                        {
                            lastSaved = savingTimestamp;
                        }

                        //Broadcast the SAVED status to activities/fragments
                        Intent i = new Intent();
                        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);

                        // Clearing the name allows the next startSaver for any file, including
                        // this one.
                        savingFilename = "";

                        // A load that waited for this save is started now; the same follow-up runs
                        // after CANCELLED and ERROR.
                        if ((pendingFilename != null) && (pendingFilename.length() > 0))
                        {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                // A cancelled save leaves lastSaved unchanged, so the changes still count as
                // unsaved and the next saveChangedCache tries again.
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    //Broadcast the CANCELLED status to activities/fragments
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                // As with CANCELLED, a failed save leaves lastSaved unchanged and only a generic
                // error is broadcast.
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    //Broadcast a generic ERROR status to activities/fragments
                    broadcastError();

                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Registered once in onCreate through getDownloaderReceiver and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    //The filename we are currently loading. This prevents multiple requests for the same file.
    private String loadingFilename;
    //The filename of the current cache
    private String currentFilename = "";
    //The filename (if any) we want to load after the existing cache is saved to persistent store
    private String pendingFilename = "";
    /**
     * Keys whose download this instance started and whose result has not yet arrived; null
     * whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that hold the foreground notification; raised in download and lowered
     * when a counted download ends, and never left below 0.
     */
    private int activeDownloads;

    /**
     * Registered once in onCreate through getLoaderReceiver and unregistered in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results for two kinds of load: a normal load that becomes or fills
     * the current map, and a merge-and-delete load started by mergeCacheFile, whose entries are
     * folded into the current map before the file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action = pIntent.getAction();

            if ("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // The flag is echoed back by the loader from the request that mergeCacheFile
                    // built.
                    boolean merge_and_delete = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.MERGE_AND_DELETE", false);
                    //If we are loading the file simply to merge the data into the repository that is used by
                    // the service, and delete the file afterwards.
                    if (merge_and_delete)
                    {
                        // A merge of the current file into itself is skipped, and so is a loaded
                        // file with no registered map.
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null)
                            {
                                cache.deleteListener = fileDeleteListener;
                                cache.statusListener = statusCallback;

                                if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null))
                                {
                                    // The current map's entries are merged into the loaded map,
                                    // which then takes its place as the current map.
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The merged map is registered under the current file name, so the
                                // current name now refers to the merged data.
                                AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);

                                File file = getFileStreamPath(filename);
                                String target = (file != null ? file.getAbsolutePath() : "");
                                boolean exists = (file != null ? file.exists() : false);

                                //Remove the file from user-space
                                if (exists)
                                {
                                    // The callback ignores the outcome; markNotFound below keeps
                                    // the file from being merged again even if the deletion fails.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        public void onDeleted(boolean pSuccess)
                                        {
                                            //Nothing to do after deletion.
                                        }

                                    }).execute(target);
                                }

                                //Mark the file NOT FOUND so that we don't attempt to load it again.
                                markNotFound(AudioCacheService.this, filename);

                                //Remove the cache from memory
                                if (caches != null)
                                {
                                    // Only the registry entry for the merged file is dropped; the
                                    // map object itself lives on as the current map.
                                    caches.remove(filename);
                                }

                                //Mark in the memory cache that it's status has changed
                                lastChanged = System.currentTimeMillis();

                                //Broadcast a LOADED state to activities/fragments
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        //Switch the current cache to the newly loaded file.
                        if (filename.equals(currentFilename))
                        {
                            // By the time LOADED arrives the name is registered, so switchCache
                            // takes its registry branch and merges in-memory entries into the
                            // loaded map when it is a different object.
                            switchCache(filename, true);

                            //The pending filename has been loaded.
                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            //Mark in the memory cache that it's status has changed
                            lastChanged = System.currentTimeMillis();

                            //Broadcast a LOADED state to activities/fragments
                            broadcastLoaded(filename);

                            // Clearing the loading name lets a later loadFile request the same
                            // file again.
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                        {
                            //Broadcast a LOADED state to activities/fragments
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    //Broadcast the CANCELLED status to activities/fragments
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                //If we are loading the file simply to merge the data into the repository that is used by
                // the service, and delete the file afterwards.
                boolean merge_and_delete = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete)
                {
                    //Mark the file NOT FOUND because it doesn't exist so we don't attempt to load it again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // Only the outstanding normal load is reported as failed; a missing file for a
                    // merge is recorded through markNotFound instead, which ignores a null name.
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        //Broadcast a generic ERROR status to activities/fragments
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
                //If we are loading the file simply to merge the data into the repository that is used by
                // the service, and delete the file afterwards.
                boolean merge_and_delete = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.MERGE_AND_DELETE", false);
                // Errors in a merge-and-delete load are dropped without a broadcast; the file is
                // not marked not found, so a later mergeCacheFile tries it again.
                if (!merge_and_delete)
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        //Broadcast a generic ERROR status to activities/fragments
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Registered once in onCreate through getUpdaterReceiver and unregistered in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives the results of AudioCacheUpdater, which stores downloads in other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action = pIntent.getAction();
            // Set by each action branch; it is true only when the key is still pending in this
            // instance.
            boolean handled = false;

            if ("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.PATH");

                    boolean autoPlay = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                    //If autoplay parameter was set by caller, do it now
                    if (autoPlay)
                    {
                        PendingIntent last = (PendingIntent) pIntent.getParcelableExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT");
                        if (last != null)
                        {
                            try
                            {
                                last.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // The key is normally already gone from pendingDownloads, because the
                    // DOWNLOADED handler removes it before the updater runs, and in that case only
                    // the DOWNLOADED broadcast below is sent and the count is not touched.
                    handled = isQueued(key);
                    if (handled)
                    {
                        if ((pendingDownloads != null))
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        //Broadcast a DOWNLOADED state to activities/fragments
                        broadcastDownloaded(key, path);

                        // Releases the count for a key that was still pending, with the same save
                        // and stopForeground step as the downloader receiver.
                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        //Broadcast a DOWNLOADED state to activities/fragments
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // Only a key still pending here releases a count; otherwise the cancellation
                    // is ignored without a broadcast.
                    handled = isQueued(key);
                    if (handled)
                    {
                        if ((pendingDownloads != null))
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // Same handling as CANCELLED: no broadcast, only release of a still pending
                    // key.
                    handled = isQueued(key);
                    if (handled)
                    {
                        if ((pendingDownloads != null))
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates and registers the saver receiver on the first call only; later calls return the same
     * object.
     */
    private AudioCacheSaverReceiver getSaverReceiver()
    {
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts empty so the first startSaver is never blocked by a stale
                // name.
                savingFilename = "";
            }
        }
        return(saverReceiver);
    }


    /**
     * The builder uses channel id "audio_cache", the channel that onCreate creates on Android 8
     * and later; ongoing and only-alert-once suit a notification that is updated many times during
     * a download.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder
                    (this.getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return(notificationBuilder);
    }

    /**
     * Creates and registers the downloader receiver on the first call only, for the five
     * FileDownloader actions it handles.
     */
    private FileDownloaderReceiver getDownloaderReceiver()
    {
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvanix.wisconsinusa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvanix.wisconsinusa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvanix.wisconsinusa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.wisconsinusa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        return(downloaderReceiver);
    }

    /**
     * Creates and registers the loader receiver on the first call only and resets loadingFilename
     * so the first loadFile is not blocked.
     */
    private AudioCacheLoaderReceiver getLoaderReceiver()
    {
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        return(loaderReceiver);
    }

    /**
     * Creates and registers the updater receiver on the first call only, for the three
     * AudioCacheUpdater actions it handles.
     */
    private AudioCacheUpdaterReceiver getUpdaterReceiver()
    {
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        return(updaterReceiver);
    }

    public AudioCacheService()
    {

    }

    /**
     * Save the current cache under the given file name.
     */
    private void saveCache(String pFilename)
    {
        // Saves the current map under the given name whatever the current file is; startSaver
        // drops empty names and names already being saved.
        startSaver(pFilename, cache);
    }

    /**
     * Remember an item whose download was started by this service.
     */
    private void addPendingDownload(String pItem)
    {
        // The set is created lazily because it is set to null whenever it empties; ArraySet keeps
        // a key only once, so a repeated DOWNLOADING broadcast adds nothing.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(pItem);
    }

    /**
     * Broadcast a generic ERROR state to activities/fragments.
     */
    final void broadcastError()
    {
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks a generic error; the ERROR broadcast in the downloader
        // receiver uses the same extra for a message.
        i.putExtra("com.fenvanix.wisconsinusa.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast DOWNLOADED state to activities/fragments.
     *
     * @param pFrom where it came from.
     * @param pTo where it was downloaded to.
     */
    final void broadcastDownloaded(String pFrom, String pTo)
    {
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", pFrom);
        i.putExtra("com.fenvanix.wisconsinusa.extra.TO_PATH", pTo);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast an ERROR state with a message to activities/fragments.
     *
     * @param pString the affected file.
     * @param pMessage the error message.
     */
    final void broadcastErrorMessage(String pString, String pMessage)
    {
        // Unlike the generic error, this one carries both the affected item in FILE and the
        // message in ERROR_MESSAGE.
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE", pMessage);
        i.putExtra("com.fenvanix.wisconsinusa.extra.FILE", pString);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast DELETED state to activities/fragments.
     *
     * @param pFrom where it came from.
     * @param pTo the deleted local file.
     */
    final void broadcastDeleted(String pFrom, String pTo)
    {
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", pFrom);
        i.putExtra("com.fenvanix.wisconsinusa.extra.TO_PATH", pTo);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast LOADED state to activities/fragments.
     *
     * @param pString the loaded cache file.
     */
    final void broadcastLoaded(String pString)
    {
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", pString);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast a CANCELLED state to activities/fragments.
     *
     * @param pString the affected cache file.
     */
    final void broadcastCancelled(String pString)
    {
        Intent i;
        i = new Intent();
        i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", pString);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Start the AudioCacheLoader service to load the cache from the given file.
     */
    final void loadFile(String pFilename)
    {
        // Null or empty names are ignored, and a file that is already loading is not requested
        // twice until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears loadingFilename.
        if ((pFilename != null) && (pFilename.length() > 0))
        {
            if (!pFilename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", pFilename);

                loadingFilename = pFilename;

                startService(intent);

                // A load started directly for the pending file also settles the pending request.
                if (pFilename.equals(pendingFilename))
                {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Get an item from the cache without initiating a network load.
     */
    public final CacheItem getItem(String pKey)
    {
        // After onDestroy the map is null and an empty item is returned instead.
        CacheItem result = (cache != null ? cache.getItem(pKey) : CacheItem.empty());
        return(result);
    }

    /**
     * Does the item exist in the cache?
     */
    public final boolean contains(String pKey)
    {
        boolean result = (cache != null ? cache.contains(pKey) : false);
        return(result);
    }

    /**
     * Has the item been downloaded?
     */
    public final boolean isDownloaded(String pKey)
    {
        boolean result = (cache != null ? cache.isDownloaded(pKey) : false);
        return(result);
    }

    /**
     * Get the local path of an item.
     */
    public final String getPath(String pKey)
    {
        String result = (cache != null ? cache.getPath(pKey) : "");
        return(result);
    }

    @Override
    public final void setLength(String pKey, int pLength)
    {
        if (cache != null)
        {
            cache.setLength(pKey, pLength);
        }
    }

    public final void setState(String pKey, CacheItem.CacheState pState)
    {
        if (cache != null)
        {
            cache.setState(pKey, pState);
        }
    }

    @Override
    public final void setDownloaded(String pKey, boolean pDownloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(pKey, pDownloaded);
        }
    }

    /**
     * Loads the given cache file to merge it into the current cache and delete it,
     * unless it was marked as not found.
     */
    public final void mergeCacheFile(String pKey)
    {
        // pKey must not be null; length() is called on it directly, and an empty key does nothing.
        if (pKey.length() > 0)
        {
            boolean not_found = false;
            if (pKey.length() > 0)
            {
                SharedPreferences pref = this.getSharedPreferences
                        (
                                "AudioCacheService",
                                MODE_PRIVATE
                        );
                if (pref != null)
                {
                    // A file marked by markNotFound, either after a merge or after the loader
                    // found no file, is never requested again.
                    not_found = pref.getBoolean("notfound_" + pKey, false);
                }
            }

            if (!not_found)
            {
                if (!pKey.equals(currentFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FILENAME", pKey);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.MERGE_AND_DELETE", true);
                    // The result arrives as a LOADED broadcast with MERGE_AND_DELETE set and is
                    // handled by AudioCacheLoaderReceiver.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches to the given cache file if it differs from the current one, saving the current cache first.
     */
    public final void selectCache(String pKey)
    {
        // pKey must not be null; an empty key does nothing.
        if (pKey.length() > 0)
        {
            if (cache != null)
            {
                if (pKey.equals(currentFilename))
                {
                    return;
                }
                // With no current file name yet, nothing is saved and the in-memory entries are
                // merged into the selected file's map, so items added before any file was chosen
                // are kept.
                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    switchCache(pKey, true);
                    return;
                }
                // The old map is registered and saved under the old name before switching; the
                // switch below then does not merge, so the old file keeps its own entries.
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when the map is null, in which case nothing is saved before switching.
            switchCache(pKey, false);
        }
    }

    final boolean isQueued(String pKey)
    {
        // Null-safe on both sides; a null key is never reported as queued.
        boolean dup = (pendingDownloads != null) && (pKey != null) && (pendingDownloads.contains(pKey));
        return(dup);
    }

    //Queues a download of the item without overwriting an existing download.
    public final boolean download(String pKey)
    {
        // Uses no overwrite, no autoplay and no autoplay intent.
        return(download(pKey, false, false, null));
    }

    //Queues a download of the item with the FileDownloader service unless it is already queued
    // or already downloaded (and not to be overwritten).
    //Returns true if the item is queued or already in the cache, false otherwise.
    public final boolean download(String pKey, boolean pOverwrite, boolean pAutoplay, PendingIntent pInternalIntent)
    {
        // A key that is already pending counts as success and starts nothing new, so one item is
        // never downloaded twice by this instance at the same time.
        if (isQueued(pKey))
            return(true);

        boolean success = false;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count and the foreground notification are taken before it is known whether a
        // download will start; the check after the branches gives the count back when nothing was
        // queued.
        ++activeDownloads;
        startForeground(AUDIO_DOWNLOAD_NOTIFICATION, notification);

        if ((cache != null) && (pKey != null) && (pKey.length() > 0))
        {
            // pOverwrite only decides whether this already-downloaded shortcut is tried; the
            // downloader itself is always sent OVERWRITE false below.
            if (!pOverwrite && cache.isDownloaded(pKey))
            {
                String target = cache.getPath(pKey);
                // An item flagged downloaded whose file is missing falls through to a new
                // download.
                boolean file_exists = new File(target).exists();
                if (file_exists)
                {
                    //Mark in the cache (memory)
                    cache.setState(pKey, CacheItem.CacheState.READY);

                    //Broadcast the state to activities/fragments - it's already in the cache so just mark it
                    Intent i;
                    i = new Intent();
                    i.setAction("com.fenvanix.wisconsinusa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", pKey);
                    i.putExtra("com.fenvanix.wisconsinusa.extra.TO_PATH", target);
                    broadcastManager.sendBroadcast(i);

                    success = true;
                }
            }
            if (!success)
            {
                // Without a network no download starts and the method returns false with no
                // broadcast.
                if (NetworkUtils.isAvailable())
                {
                    //Mark in the cache (memory)
                    cache.setState(pKey, CacheItem.CacheState.QUEUED);

                    File dir = new File(cache.getDirectory());
                    // The cache directory is created before the target path is handed to the
                    // downloader; mkdirs returns false without error when it already exists.
                    dir.mkdirs();
                    String target = cache.buildPath(pKey);
                    cache.setPath(pKey, target);

                    Intent service = new Intent(this, FileDownloader.class);

                    service.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", pKey);
                    service.putExtra("com.fenvanix.wisconsinusa.extra.TO_PATH", cache.getPath(pKey));
                    service.putExtra("com.fenvanix.wisconsinusa.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", pAutoplay);

                    //Add extra filename switch so we know whether or not to load this
                    // asset into the current cache, or whether to use the AudioCacheUpdater
                    // to store it in its own cache file.
                    service.putExtra("com.fenvanix.wisconsinusa.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    long timestamp = System.currentTimeMillis();
                    service.putExtra("com.fenvanix.wisconsinusa.extra.TIMESTAMP", timestamp);

                    if (pInternalIntent != null)
                        service.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pInternalIntent);
                    service.putExtra("com.fenvanix.wisconsinusa.extra.OVERWRITE", false);
                    ArrayList<String> output = new ArrayList<>();
                    String s = "text/html";
                    output.add(s);
                    service.putStringArrayListExtra("com.fenvanix.wisconsinusa.extra.UNACCEPTABLE_MIME_TYPES", output);

                    startService(service);
                    success = true;

                    // Added only after startService, so the check below sees the key as queued and
                    // keeps the count for the result broadcast to release. Example: count 0
                    // becomes 1 above; a network download keeps it at 1; an item already on disk
                    // returns it to 0 and removes the notification.
                    addPendingDownload(pKey);
                }
            }
        }
        // No completion broadcast follows when nothing was queued, so the count is undone here.
        if (!isQueued(pKey))
        {
            --activeDownloads;

            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return(success);
    }

    //Cancel an audio cache operation.
    public final void cancelDownload(String pKey)
    {
        // Only items in QUEUED or DOWNLOADING state get a cancel request; others are left as they
        // are.
        if ((cache != null) && (pKey != null) && (pKey.length() > 0))
        {
            CacheItem.CacheState state = cache.getState(pKey);
            if ((state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING)
                )
            {
                Intent intent = new Intent("com.fenvanix.wisconsinusa.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                //Let the FileDownloader know what to cancel
                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", pKey);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.fenvanix.wisconsinusa.extra.TIMESTAMP", timestamp);

                // Tags the request with the current file name; the downloader's CANCELLED
                // broadcast is handled by FileDownloaderReceiver, which sets the item to
                // CANCELLED.
                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    //Deletes the downloaded file of an item and resets the item in the cache.
    //Returns true if the item was downloaded.
    public final boolean deleteDownload(final String pKey)
    {
        // Returns true when the item was marked downloaded, even if the deletion later fails; the
        // outcome reaches the UI as a DELETED or ERROR broadcast.
        boolean running = false;

        //Does the cache exist in memory?
        final AudioCacheMap map = cache;
        if ((map != null) && (pKey != null) && (pKey.length() > 0))
        {
            if (cache.isDownloaded(pKey))
            {
                running = true;
                final String target = cache.getPath(pKey);
                if ((target != null) && (target.length() > 0))
                {
                    File file = new File(target);
                    boolean exists = file.exists();
                    if (exists)
                    {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            public void onDeleted(boolean pSuccess)
                            {
                                // The item is reset only after the file is really gone; on failure
                                // it stays marked downloaded.
                                if (pSuccess)
                                {
                                    map.setDownloaded(pKey, false);
                                    map.setState(pKey, CacheItem.CacheState.READY);

                                    //Broadcast the DELETED state to activities/fragments
                                    broadcastDeleted(pKey, target);
                                }
                                else
                                {
                                    //Broadcast the ERROR status to activities/fragments
                                    broadcastErrorMessage(pKey, getString(R.string.unable_to_delete_file, target));
                                }
                            }

                        }).execute(target);
                    }
                    else
                    {
                        //The file is already gone, just reset the item
                        cache.setDownloaded(pKey, false);
                        cache.setState(pKey, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return(running);
    }

    @Override
    public IBinder onBind(Intent pIntent)
    {
        // Each bind returns a new binder wrapping this instance.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set first: the receivers below and statusCallback both send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Notification channel for the download progress
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on; the id "audio_cache" must match the
        // one in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration or badge, and hidden on the lock screen,
            // keeps the progress notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel Channel = new NotificationChannel("audio_cache", name, importance);
            Channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            Channel.setShowBadge(false);
            Channel.enableLights(false);
            Channel.enableVibration(false);
            notificationManager.createNotificationChannel(Channel);
        }

        //Make sure there is a usable current cache.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
        {
            this.cache = new AudioCacheMap(fileDeleteListener);
        }
        // Set after the map is settled so state changes in it reach statusCallback and its
        // broadcasts.
        this.cache.statusListener = statusCallback;

        //Listen for the results of the worker services.
        getDownloaderReceiver();
        getSaverReceiver();
        getLoaderReceiver();
        getUpdaterReceiver();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late result can act on a map that is about to be
        // released.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //Save unsaved changes
        saveChangedCache();

        if (this.cache != null)
        {
            // The map can stay in the static registry after this instance ends, so its listeners
            // are detached to stop it calling into a destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With the map null, the public accessors and TrackInfoLoader setters fall back to empty
        // answers or do nothing.
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Do nothing on low memory
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles the commands sent to this service.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
        // The intent must carry an action, since equals is called on it directly.
        String action = pIntent.getAction();

        // START and SET_ITEM do nothing besides starting the service.
        if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.SAVE_CACHE"))
        {
            String file = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
            // A request without a file name saves to the current file; if there is no current file
            // either, startSaver drops the empty name.
            if (((file == null) || (file.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                file = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
            // the map is always saved.
            boolean changed_only = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.ONLY_IF_CHANGED", false);
            if (changed_only)
            {
                boolean changed = hasUnsavedChanges();
                if (changed)
                    saveCache(file);
            }
            else
            {
                saveCache(file);
            }
        }
        else if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.LOAD_CACHE"))
        {
            String file = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
            // The same default applies to loads: no name means reloading the current file.
            if (((file == null) || (file.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                file = currentFilename;
            }
            loadFile(file);
        }
        else if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD"))
        {
            String key = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
            boolean overwrite = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.OVERWRITE", false);
            boolean autoPlay = pIntent.getBooleanExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
            PendingIntent last = (PendingIntent) pIntent.getParcelableExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT");
            // The return value is not reported back to the sender; the outcome reaches the UI
            // through the QUEUED state and the ALREADY_IN_CACHE or downloader broadcasts.
            download(key, overwrite, autoPlay, last);
        }
        else if (action.equals("com.fenvanix.wisconsinusa.AudioCache.action.DELETE"))
        {
            String key = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FROM_URI");
            deleteDownload(key);
        }

        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent pIntent)
    {
        super.onTaskRemoved(pIntent);
    }

    @Override
    public boolean onUnbind(Intent pIntent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }
}
