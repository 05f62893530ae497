/*
 * Runs AudioCacheService and SetRingtoneService under Robolectric and checks what they leave
 * behind: files in the cache folder, entries in the index file, states, notifications and
 * broadcasts. Each test binds the service through bind(), starts commands as explicit intents and
 * calls host.idle() before asserting, so the started work has run. Every AudioCache and ringtone
 * broadcast is recorded by the last part of its action in events. The static caches field is
 * cleared before each test and in restart, so a new instance must read the index from disk; that
 * is how persistence is checked.
 */
package com.fenvanix.wisconsinusa;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache job: AudioCacheService downloads tracks from the stand-in server through
 * FileDownloader, keeps them in its index file (AudioCacheSaver, AudioCacheLoader, and
 * AudioCacheUpdater for a download that belongs to another index file), deletes them; and
 * SetRingtoneService makes a track a default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix for every action and extra name that the tests build, e.g. P + "extra.FROM_URI" or P
     * + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.fenvanix.wisconsinusa.";
    /** The index file that Radio111241 selects */
    private static final String INDEX = "Radio111241_cache.dat";

    /**
     * Robolectric's application: the services, receivers, files and system services of every test
     * go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The last part of each AudioCache and SetRingtoneService broadcast's action, in order */
    private final List<String> events = new ArrayList<>();
    /**
     * A new server on a free port for each test; url() builds track addresses from its port.
     */
    private StreamServer server;
    /**
     * Replaced in restart, so it is not final.
     */
    private Host host;

    @Before
    public void start() throws IOException {
        // A fresh process: no index maps in memory (the Host drops receivers left by an earlier test).
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Port 0 lets the system choose a free port, read back later through getPort.
        server = new StreamServer(0).start();
        host = new Host();
        listen();
    }

    /** Records the AudioCache and SetRingtoneService broadcasts in events. */
    private void listen() {
        IntentFilter filter = filter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        for (String result : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + result);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g.
                // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", so tests compare
                // short names.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stop() {
        // Stops the server that start began.
        server.stop();
    }

    @Test
    public void downloadIsKeptInTheIndexAcrossServiceInstancesUntilDeleted() {
        AudioCacheService cache = bind();
        // Registered after the service's receiver, so it sees the notification that PROGRESS updated.
        final List<Notification> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.addAll(shadowOf(notifications()).getAllNotifications());
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        String track = url("/files/one.mp3");
        // Expected back as the first broadcast intent of the application once the download ends
        // with AUTOPLAY set.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", track)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.idle();

        File file = new File(cache.getPath(track));
        // 5004 is the length the server gives the /files/ tracks of these tests; the ringtone test
        // checks the same figure.
        assertEquals(5004, file.length());
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        assertTrue(cache.isDownloaded(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(track).state);
        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The first snapshot taken when PROGRESS arrived: its maximum is the full length and its
        // text the local file's name.
        Notification shown = progress.get(0);
        assertEquals("audio_cache", shown.getChannelId());
        assertEquals(5004, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications().getNotificationChannel("audio_cache").getImportance());

        // The finished download saved the index: a new instance (after the process ended) has it.
        cache = restart(cache);
        assertTrue(cache.isDownloaded(track));
        assertEquals(file.getPath(), cache.getPath(track));

        // Asked again, the track is already in the cache: the request ends and so does the foreground.
        assertTrue(cache.download(track));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting the local file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(command("DELETE").putExtra(P + "extra.FROM_URI", track));
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(track));
        assertTrue(events.contains("DELETED"));
        // Writes the index after the delete, so the restarted instance reads an index without the
        // track.
        app.startService(command("SAVE_CACHE"));
        host.idle();
        assertFalse(restart(cache).isDownloaded(track));
    }

    @Test
    public void failedDownloadsEndInErrorWithoutFileOrDownloadedEntry() throws Exception {
        AudioCacheService cache = bind();
        String missing = url("/files/none/here.mp3");
        // This server declares 5004 bytes but sends only 1000 and closes, so the download ends
        // short.
        String dropped = dropAfterHeaders();
        for (String track : new String[]{missing, dropped})
            app.startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", track));
        host.idle();

        // One more ERROR is the index file that did not exist yet when it was selected.
        assertEquals(events.toString(), 3, Collections.frequency(events, "ERROR"));
        for (String track : new String[]{missing, dropped}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(track).state);
            assertFalse(new File(cache.getPath(track)).exists());
            // The partial ".part" file must be gone too, not only the final file.
            assertFalse(new File(cache.getPath(track) + ".part").exists());
        }
        // A separate map loaded straight from the index file shows what was saved: the cut
        // download has an entry, but neither track is marked downloaded.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, INDEX, null);
        assertTrue(saved.contains(dropped));
        assertFalse(saved.isDownloaded(dropped) || saved.isDownloaded(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService cache = bind();
        String live = url("/stream");
        // download returns true here for a new request, and above for a track already cached.
        assertTrue(cache.download(live));
        cache.cancelDownload(live);
        // Should the cancel not work, the stream ends after a while and the test fails.
        final StreamServer running = server;
        // After 10000 ms this thread stops the server, so host.idle() cannot wait forever; the
        // CANCELLED state asserted below is not the state such an ending would leave.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }
                running.stop();
            }
        }).start();
        host.idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(live).state);
        assertFalse(cache.isDownloaded(live));
        assertFalse(new File(cache.getPath(live)).exists());
        assertFalse(new File(cache.getPath(live) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsStoredInItsOwnIndexByTheUpdater() throws Exception {
        AudioCacheService cache = bind();
        String track = url("/files/late.mp3");
        assertTrue(cache.download(track));
        // Selecting another index before host.idle() makes the download finish while other.dat is
        // current, so its result has to reach INDEX some other way.
        cache.selectCache("other.dat");
        host.idle();

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, INDEX, null);
        assertTrue(saved.isDownloaded(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(track));
        assertTrue(new File(saved.getPath(track)).exists());
        // The current map, for other.dat, does not hold the track.
        assertFalse(cache.contains(track));
        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.selectCache(INDEX);
        // After INDEX is selected again, LOAD_CACHE reads it, and the track shows as downloaded.
        app.startService(command("LOAD_CACHE"));
        host.idle();
        assertTrue(cache.isDownloaded(track));
    }

    @Test
    public void indexRoundTripKeepsEveryEntryAndMergesTheOldSharedIndex() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setState("http://a/old", CacheItem.CacheState.READY);
        old.setLength("http://a/old", 7);
        // Written before binding, so bind's mergeCacheFile finds it; afterwards the merged file no
        // longer exists.
        old.save(app, "audio_cache.dat", null);
        AudioCacheService cache = bind();
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        cache.setState("http://a/1", CacheItem.CacheState.DOWNLOADING);
        cache.setDownloaded("http://a/2", true);
        cache.setLength("http://a/3", 42);
        app.startService(command("SAVE_CACHE"));
        host.idle();

        // Saving runs in its own service with its own foreground notification, which ends when the
        // save is done.
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        assertEquals(R.id.audio_cache_save_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());

        cache = restart(cache);
        assertEquals(7, cache.getItem("http://a/old").length);
        assertEquals(CacheItem.CacheState.READY, cache.getItem("http://a/old").state);
        // An entry saved while DOWNLOADING is read back as QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://a/1").state);
        assertTrue(cache.isDownloaded("http://a/2"));
        assertEquals(42, cache.getItem("http://a/3").length);
    }

    @Test
    public void setRingtoneServiceMakesTheTrackEachTypesDefaultOrReportsError() throws IOException {
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // The type number is in the file name, so each type downloads its own track.
            app.startService(ringtone(new AudioItem(url("/files/tone" + type + ".mp3"), "Tone", "", AudioItem.TrackType.FILE), type));
            host.idle();
            // The default sound of the type must be the whole 5004-byte track, read through the
            // content resolver.
            assertEquals(5004, size(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // A local path that does not exist: the fourth event must be ERROR, and the alarm default
        // stays as before.
        app.startService(ringtone(new AudioItem(new File(app.getFilesDir(), "gone.mp3").getPath(), "Gone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM));
        host.idle();
        assertEquals("ERROR", events.get(3));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Counts the bytes of a sound by reading one byte at a time until -1, e.g. 5004 for a full
     * track.
     */
    private int size(Uri sound) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            int size = 0;
            while (in.read() != -1)
                size++;
            return size;
        }
    }

    private Intent ringtone(AudioItem item, int type) {
        // The empty folder extra goes with the item and the ringtone type.
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "").putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    /** Ends a service instance and its process's memory, and binds a new one. */
    private AudioCacheService restart(AudioCacheService cache) {
        // Order matters: the old instance ends and its work runs out before memory is cleared and
        // a new host is made.
        cache.onDestroy();
        host.idle();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        host = new Host();
        // The new host has none of the earlier receivers, so events is registered again; the list
        // itself keeps what it recorded.
        listen();
        return bind();
    }

    private String dropAfterHeaders() throws IOException {
        // Port 0 gives a free port; the URL returned below carries it.
        final ServerSocket socket = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ServerSocket s = socket; Socket client = s.accept()) {
                    // Reads the request once, up to 4096 bytes, before replying.
                    client.getInputStream().read(new byte[4096]);
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 5004\r\n\r\n").getBytes("US-ASCII"));
                    // 1000 zero bytes of the declared 5004; try-with-resources then closes both
                    // sockets, cutting the response.
                    out.write(new byte[1000]);
                    out.flush();
                } catch (IOException ignored) {
                }
            }
        }).start();
        return "http://localhost:" + socket.getLocalPort() + "/files/dropped.mp3";
    }

    /** Binds AudioCacheService as Radio111241 does: merge the old shared index, select its own. */
    private AudioCacheService bind() {
        // The binder returned by the host holds the service instance in serviceRef; the cast is
        // unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) host.binder(AudioCacheService.class.getName())).serviceRef.get();
        // Merge first, then select, as Radio111241 does; the index test depends on this order to
        // find audio_cache.dat merged.
        cache.mergeCacheFile("audio_cache.dat");
        cache.selectCache(INDEX);
        host.idle();
        return cache;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Every receiver in these tests registers with the default category added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent command(String action) {
        // An explicit intent: the action names the command, the data is null and the component is
        // AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }
}
