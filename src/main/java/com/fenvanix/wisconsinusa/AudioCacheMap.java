package com.fenvanix.wisconsinusa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: CacheItems keyed by the item's URI. Each item records its state, whether
 * its local file is complete, and the file's path. The index can be loaded from and saved to a
 * file in the app's private files directory (Context.openFileInput / getFileStreamPath), and the
 * downloaded audio files themselves live under getDirectory().
 *
 * All methods are synchronized on the map, because the saver and loader services read and fill
 * maps on worker threads while AudioCacheService changes them on the main thread. Listeners are
 * called outside the lock, on the thread that made the change (deletions: on the main thread).
 */
public class AudioCacheMap
{
    /**
     * Told when the map has deleted a local file it no longer refers to.
     */
    public interface FileDeleteListener
    {
        /**
         * @param pFrom the key (URI) of the item the file belonged to.
         * @param pTarget the path of the file.
         * @param pSuccess true if the file is gone.
         */
        void onFileDeleted(String pFrom, String pTarget, boolean pSuccess);
    }

    /**
     * A shared placeholder map. AudioCacheService compares against it by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    //First int of an index file ("ACM1")
    private static final int FILE_MAGIC = 0x41434D31;
    private static final int FILE_VERSION = 1;
    //Sub-directory of the app cache directory that holds the downloaded audio files
    private static final String DIRECTORY_NAME = "audio_cache";
    //The longest readable part kept from a URI in a file name
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * The app's cache directory, remembered from the latest load or save. The running app's own
     * cache directory comes first (see getDirectory); java.io.tmpdir, which the Android framework
     * sets to the same directory, is the last resort.
     */
    private static volatile File cacheRoot;

    //Told when a local file is deleted
    public FileDeleteListener deleteListener;
    //Told about every setState
    public TrackInfoLoader.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap()
    {
    }

    public AudioCacheMap(FileDeleteListener pDeleteListener)
    {
        deleteListener = pDeleteListener;
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() when the key is unknown.
     */
    public synchronized CacheItem getItem(String pKey)
    {
        CacheItem item = items.get(pKey);
        return((item != null) ? copy(item) : CacheItem.empty());
    }

    public synchronized boolean contains(String pKey)
    {
        return((pKey != null) && items.containsKey(pKey));
    }

    /**
     * Is the item's local file marked complete?
     */
    public synchronized boolean isDownloaded(String pKey)
    {
        CacheItem item = items.get(pKey);
        return((item != null) && item.cached);
    }

    /**
     * Returns the local file path of the item, "" when it has none or the key is unknown.
     */
    public synchronized String getPath(String pKey)
    {
        CacheItem item = items.get(pKey);
        return(((item != null) && (item.fileName != null)) ? item.fileName : "");
    }

    /**
     * Set the local file path of an item, adding the item if needed. If the item was marked
     * downloaded to another file, it is no longer marked downloaded, and that old file is deleted
     * (deleteListener is told).
     */
    public void setPath(String pKey, String pPath)
    {
        String orphan = null;
        synchronized (this)
        {
            CacheItem item = obtain(pKey);
            if (item == null)
            {
                return;
            }
            String path = ((pPath != null) ? pPath : "");
            if (!samePath(item.fileName, path))
            {
                if (item.cached)
                {
                    orphan = item.fileName;
                    item.cached = false;
                }
                item.fileName = path;
            }
        }
        discardFile(pKey, orphan);
    }

    /**
     * Add (or update) an item with its local file path. Same as setPath.
     */
    public void put(String pKey, String pPath)
    {
        setPath(pKey, pPath);
    }

    /**
     * Returns the directory that holds the downloaded audio files. It may not exist yet.
     */
    public String getDirectory()
    {
        // A download can be queued before any index file was loaded or saved, and a host that
        // runs the app (Robolectric) neither sets java.io.tmpdir nor keeps one app per process.
        File root = runningAppCacheDir();
        if (root == null)
        {
            root = cacheRoot;
        }
        if (root == null)
        {
            root = new File(System.getProperty("java.io.tmpdir", ""));
        }
        return(new File(root, DIRECTORY_NAME).getAbsolutePath());
    }

    /**
     * Returns the path in getDirectory() to download the item to. The same key always gives the
     * same path: a hash of the whole key, followed by the last path segment of the URI (without
     * query), so that the name stays readable, e.g. ".../audio_cache/1f3a9c0b2d4e5f60_song.mp3".
     */
    public String buildPath(String pKey)
    {
        String key = ((pKey != null) ? pKey : "");
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        if ((fragment >= 0) && (fragment < end))
            end = fragment;
        name = name.substring(0, end);
        while (name.endsWith("/"))
        {
            name = name.substring(0, name.length() - 1);
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0)
            name = name.substring(slash + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.length() > MAX_NAME_LENGTH)
            name = name.substring(name.length() - MAX_NAME_LENGTH);
        if (name.length() == 0)
            name = "audio";

        return(new File(getDirectory(), hash(key) + "_" + name).getAbsolutePath());
    }

    /**
     * Returns the state of the item, NONE when the key is unknown.
     */
    public synchronized CacheItem.CacheState getState(String pKey)
    {
        CacheItem item = items.get(pKey);
        return((item != null) ? item.state : CacheItem.CacheState.NONE);
    }

    /**
     * Set the state of an item, adding the item if needed. statusListener is told on every call,
     * even when the state is unchanged, because AudioCacheService counts each call as an unsaved
     * change.
     */
    public void setState(String pKey, CacheItem.CacheState pState)
    {
        CacheItem.CacheState state = ((pState != null) ? pState : CacheItem.CacheState.NONE);
        synchronized (this)
        {
            CacheItem item = obtain(pKey);
            if (item == null)
            {
                return;
            }
            item.state = state;
        }
        TrackInfoLoader.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(pKey, state);
        }
    }

    /**
     * Mark the item's local file complete or not, adding the item if needed. The file is not
     * touched.
     */
    public synchronized void setDownloaded(String pKey, boolean pDownloaded)
    {
        CacheItem item = obtain(pKey);
        if (item != null)
        {
            item.cached = pDownloaded;
        }
    }

    /**
     * Same flag as setDownloaded.
     */
    public void setCached(String pKey, boolean pCached)
    {
        setDownloaded(pKey, pCached);
    }

    /**
     * Store the length of an item, adding the item if needed.
     */
    public synchronized void setLength(String pKey, int pLength)
    {
        CacheItem item = obtain(pKey);
        if (item != null)
        {
            item.length = pLength;
        }
    }

    /**
     * Copy the entries of another map into this one. The other map is taken as the newer view:
     * its state wins unless it is NONE, and its length wins unless it is 0. For the local file, a
     * file the other map marks complete wins; otherwise this map's complete file is kept if it
     * still exists. When a complete file of this map is replaced by another file, it is deleted
     * (deleteListener is told).
     */
    public void merge(AudioCacheMap pOther)
    {
        if ((pOther == null) || (pOther == this))
        {
            return;
        }
        Map<String, CacheItem> theirs = pOther.snapshot();
        Map<String, String> orphans = new LinkedHashMap<>();

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
            {
                String key = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(key);
                if (mine == null)
                {
                    items.put(key, their);
                    continue;
                }

                CacheItem merged = copy(their);
                if (merged.state == CacheItem.CacheState.NONE)
                    merged.state = mine.state;
                if (merged.length == 0)
                    merged.length = mine.length;

                if (their.cached)
                {
                    if (mine.cached && !samePath(mine.fileName, their.fileName))
                    {
                        orphans.put(key, mine.fileName);
                    }
                }
                else if (mine.cached && fileExists(mine.fileName))
                {
                    merged.cached = true;
                    merged.fileName = mine.fileName;
                }
                else if ((merged.fileName == null) || (merged.fileName.length() == 0))
                {
                    merged.fileName = mine.fileName;
                }
                items.put(key, merged);
            }
        }

        for (Map.Entry<String, String> orphan : orphans.entrySet())
        {
            discardFile(orphan.getKey(), orphan.getValue());
        }
    }

    /**
     * Replace the contents of this map with the index file pFilename in the app's private files
     * directory. If pCancel is cancelled while reading, the map is left unchanged and the method
     * returns normally; the caller checks pCancel.isCancelled().
     * @throws FileNotFoundException if the file does not exist.
     * @throws IOException if the file cannot be read or is not an index file.
     */
    public void load(Context pContext, String pFilename, CancelSignal pCancel) throws IOException
    {
        rememberCacheRoot(pContext);

        FileInputStream stream;
        try
        {
            stream = pContext.openFileInput(pFilename);
        }
        catch (IllegalArgumentException e)
        {
            //The name contains a path separator
            throw new IOException("Invalid cache file name: " + pFilename, e);
        }

        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try
        {
            if (in.readInt() != FILE_MAGIC)
            {
                throw new IOException("Not an audio cache file: " + pFilename);
            }
            int version = in.readInt();
            if (version != FILE_VERSION)
            {
                throw new IOException("Unsupported audio cache file version " + version + ": " + pFilename);
            }
            int count = in.readInt();
            if (count < 0)
            {
                throw new IOException("Corrupt audio cache file: " + pFilename);
            }
            for (int index = 0; index < count; index++)
            {
                if ((pCancel != null) && pCancel.isCancelled())
                {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = parseState(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.length = in.readInt();
                loaded.put(key, item);
            }
        }
        catch (EOFException e)
        {
            throw new IOException("Truncated audio cache file: " + pFilename, e);
        }
        finally
        {
            in.close();
        }

        if ((pCancel != null) && pCancel.isCancelled())
        {
            return;
        }
        synchronized (this)
        {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Write this map to the index file pFilename in the app's private files directory. The data
     * goes to a temporary file first, which then replaces the old file, so the old file stays
     * intact if writing fails or pCancel is cancelled. A cancelled save returns normally; the
     * caller checks pCancel.isCancelled(). A DOWNLOADING state is stored as QUEUED, because no
     * download survives into the next load.
     * @throws IOException if the file cannot be written.
     */
    public void save(Context pContext, String pFilename, CancelSignal pCancel) throws IOException
    {
        rememberCacheRoot(pContext);

        if ((pFilename == null) || (pFilename.length() == 0))
        {
            throw new IOException("No cache file name");
        }
        File target;
        try
        {
            target = pContext.getFileStreamPath(pFilename);
        }
        catch (IllegalArgumentException e)
        {
            //The name contains a path separator
            throw new IOException("Invalid cache file name: " + pFilename, e);
        }
        //A unique temporary name, so that two services saving the same file at the same time
        // do not write into one temporary file.
        File temp = File.createTempFile(pFilename + ".save", ".tmp", target.getParentFile());

        Map<String, CacheItem> entries = snapshot();

        boolean complete = false;
        FileOutputStream stream = new FileOutputStream(temp);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        try
        {
            out.writeInt(FILE_MAGIC);
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                if ((pCancel != null) && pCancel.isCancelled())
                {
                    return;
                }
                CacheItem item = entry.getValue();
                CacheItem.CacheState state = item.state;
                if (state == CacheItem.CacheState.DOWNLOADING)
                    state = CacheItem.CacheState.QUEUED;
                out.writeUTF(entry.getKey());
                out.writeUTF(state.name());
                out.writeBoolean(item.cached);
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                out.writeInt(item.length);
            }
            out.flush();
            stream.getFD().sync();
            out.close();

            if ((pCancel != null) && pCancel.isCancelled())
            {
                return;
            }
            if (!temp.renameTo(target))
            {
                throw new IOException("Unable to replace " + target.getPath());
            }
            complete = true;
        }
        finally
        {
            if (!complete)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
                temp.delete();
            }
        }
    }

    /**
     * Returns copies of all items, in insertion order.
     */
    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> result = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            result.put(entry.getKey(), copy(entry.getValue()));
        }
        return(result);
    }

    /**
     * Returns the item for the key, adding an empty one if needed. Null for a null or empty key.
     * Must be called while holding the lock.
     */
    private CacheItem obtain(String pKey)
    {
        if ((pKey == null) || (pKey.length() == 0))
        {
            return(null);
        }
        CacheItem item = items.get(pKey);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(pKey, item);
        }
        return(item);
    }

    /**
     * Delete a file the map no longer refers to, off the main thread, and tell deleteListener.
     */
    private void discardFile(final String pKey, final String pPath)
    {
        if (fileExists(pPath))
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                public void onDeleted(boolean pSuccess)
                {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onFileDeleted(pKey, pPath, pSuccess);
                    }
                }
            }).execute(pPath);
        }
    }

    /**
     * The cache directory of the app running in this process, null when it cannot be told.
     */
    private static File runningAppCacheDir()
    {
        try
        {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return((app instanceof Context) ? ((Context) app).getCacheDir() : null);
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e)
        {
            return(null);
        }
    }

    private static void rememberCacheRoot(Context pContext)
    {
        if (pContext != null)
        {
            File dir = pContext.getCacheDir();
            if (dir != null)
            {
                cacheRoot = dir;
            }
        }
    }

    private static CacheItem copy(CacheItem pItem)
    {
        CacheItem item = new CacheItem();
        item.state = pItem.state;
        item.cached = pItem.cached;
        item.fileName = pItem.fileName;
        item.length = pItem.length;
        return(item);
    }

    private static CacheItem.CacheState parseState(String pName)
    {
        try
        {
            return(CacheItem.CacheState.valueOf(pName));
        }
        catch (IllegalArgumentException e)
        {
            return(CacheItem.CacheState.NONE);
        }
    }

    private static boolean fileExists(String pPath)
    {
        return((pPath != null) && (pPath.length() > 0) && new File(pPath).exists());
    }

    private static boolean samePath(String pA, String pB)
    {
        String a = ((pA != null) ? pA : "");
        String b = ((pB != null) ? pB : "");
        if (a.equals(b))
            return(true);
        if ((a.length() == 0) || (b.length() == 0))
            return(false);
        return(new File(a).getAbsolutePath().equals(new File(b).getAbsolutePath()));
    }

    /**
     * Returns the first 16 hex digits of the SHA-1 of the text.
     */
    private static String hash(String pText)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(pText.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int index = 0; index < 8; index++)
            {
                hex.append(String.format("%02x", bytes[index] & 0xff));
            }
            return(hex.toString());
        }
        catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
        {
            return(String.format("%08x", pText.hashCode()));
        }
    }
}
