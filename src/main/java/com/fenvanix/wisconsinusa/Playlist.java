package com.fenvanix.wisconsinusa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of a station screen, with the current track and the shuffle and repeat modes. The
 * screen and AudioService share one instance while the service plays it, so both see the same
 * current index.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Random random = new Random();

    /** The owning screen's class name; playlists with the same id are the same playlist */
    public String id;
    /** The playlist's path, e.g. "Radio111241/radio_playlist_482859_504518_111241" */
    public String name;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Asset folder of the asset tracks; null or empty means the asset root */
    public String folder;
    public PlaylistSource source;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String infoUrl;
    public String baseUrl;
    public String extras;
    public String shortName;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Nothing needs setting up before playlists are compared; kept for the screens that call it.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when a track of the arrays names a playlist file (an .m3u or .pls address) that must be
     * fetched and expanded into the tracks it lists.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]).isPlaylistFile())
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 means no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * The same playlist: the same owner id, whatever the instance or its tracks.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track. Shuffle picks another track at random. At the end of the list,
     * ALL_TRACKS wraps to the first track; otherwise the index stays on the last one. ONE_TRACK
     * repeats the current track when it ends, while next still moves on.
     *
     * @return false when there is no track to move to
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int next;
            do {
                next = random.nextInt(size);
            } while (next == currentIndex);
            currentIndex = next;
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track. Before the first track, ALL_TRACKS wraps to the last one;
     * otherwise the index stays on the first.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return false;
        }
        if (currentIndex > 0) {
            currentIndex = Math.min(currentIndex, size) - 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        currentIndex = 0;
        return false;
    }

    /**
     * Builds playlists: on a screen straight from its resource arrays, and in a playlist manager
     * by expanding the arrays, which fetches the playlist files they name.
     */
    public static class PlaylistExpander {

        public String path;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String infoUrl;
        public String baseUrl;
        public String extras;
        public String shortName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * A screen's expander: build() takes the id from ownerClassName and the name from path.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * A manager's expander for the playlist with this id and name.
         */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.path = name;
        }

        /**
         * Adds the tracks of four parallel resource arrays as they are, without fetching.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.of(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of four parallel arrays. A track whose type names a playlist file is
         * fetched and replaced by the entries it lists, each a track of its own. A fetch that fails,
         * or a file that lists nothing, makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypes, i), files[i]);
                    if (!type.isPlaylistFile()) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        List<String[]> entries = parse(fetch(files[i]), type);
                        failed = entries.isEmpty();
                        for (String[] entry : entries) {
                            String uri = new URL(new URL(files[i]), entry[0]).toString();
                            String title = entry[1] != null ? entry[1] : at(titles, i);
                            items.add(new AudioItem(uri, title, at(descriptions, i),
                                    AudioItem.TrackType.of(null, uri)));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The playlist, or null when expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.infoUrl = infoUrl;
            playlist.baseUrl = baseUrl;
            playlist.extras = extras;
            playlist.shortName = shortName;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Called from the main thread while the worker expands; the fetch stops at the next read.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(address + ": HTTP " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                return new String(out.toByteArray(), UTF8);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Entries of an M3U file (address lines, titled by a preceding "#EXTINF:length,title") or a
         * PLS file ("FileN=" with "TitleN="), as {address, title or null} in file order.
         */
        static List<String[]> parse(String text, AudioItem.TrackType type) {
            Map<String, String[]> entries = new LinkedHashMap<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (type == AudioItem.TrackType.M3U) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.put(String.valueOf(entries.size()), new String[]{line, title});
                        title = null;
                    }
                    continue;
                }
                int equals = line.indexOf('=');
                String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field >= 0) {
                    String number = key.substring(field == 0 ? 4 : 5);
                    if (!entries.containsKey(number))
                        entries.put(number, new String[2]);
                    entries.get(number)[field] = line.substring(equals + 1).trim();
                }
            }
            List<String[]> files = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null)
                    files.add(entry);
            }
            return files;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED, STOPPED }

        /** Set from the main thread to cancel */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A writer of the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    text.append(line).append('\n');
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.infoUrl = json.optString("infoUrl", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.extras = json.optString("extras", null);
                loaded.shortName = json.optString("shortName", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                loaded.currentIndex = json.optInt("currentIndex", -1);
                timestamp = json.getLong("savedAt");
                playlist = loaded;
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("infoUrl", playlist.infoUrl);
                json.put("baseUrl", playlist.baseUrl);
                json.put("extras", playlist.extras);
                json.put("shortName", playlist.shortName);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                timestamp = System.currentTimeMillis();
                json.put("savedAt", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(UTF8));
                }
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("can't write " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED || state == LoaderState.STOPPED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
