/*
 * Covers how the station's playlist is expanded, saved and loaded. A StreamServer listens on PORT
 * for each test; the screen tests run MainActivity and Radio111241 through a Host and read the
 * manager's result with Radio111241_PlaylistManager.readStatus, while the rest call TrackType,
 * PlaylistExpander and PlaylistLoader directly. The last tests send the manager LOAD intents built
 * by load() and check the PlaylistStatus it records for a fresh, stale or missing file.
 */
package com.fenvanix.wisconsinusa;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist job: the start screen opens Radio111241, whose manager expands the station's
 * playlist file from the stand-in stream server, saves it, and the screen lists its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The port that Radio111241's track files name */
    private static final int PORT = 8741;

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;

    @Before
    public void startServer() throws IOException {
        server = new StreamServer(PORT).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startScreenOpensStationListingTheExpandedPlaylist() {
        Host host = new Host();
        MainActivity main = host.launch(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        View row = Host.row(main, "Radio111241");
        row.performClick();
        // follow ends with host.idle, so the expansion and save the station screen set off are
        // finished before the status is read.
        Radio111241 station = (Radio111241) host.follow(main);

        assertEquals(PlaylistStatus.SAVED, Radio111241_PlaylistManager.readStatus(station));
        List<String> rows = Host.rows(station);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("main stream"));
        assertTrue(rows.get(1), rows.get(1).contains("backup stream"));
        assertTrue(rows.get(2), rows.get(2).contains("Radio111241 live stream"));
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        assertEquals("http://localhost:" + PORT + "/stream", adapter.getItem(0).uri);
        // Row 0's item is the main stream on PORT, typed as a live stream.
        assertTrue(adapter.getItem(0).type.isLiveStream());

        // Refresh expands again: with the server gone that fails, and the list stays as it was.
        server.stop();
        shadowOf(station).clickMenuItem(R.id.refresh);
        // Runs the refresh until idle, so the failed expansion has ended before its status is
        // read.
        host.idle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio111241_PlaylistManager.readStatus(station));
        assertEquals(3, Host.rows(station).size());
    }

    @Test
    public void playlistFilesNeedExpansion() {
        assertTrue(Playlist.isExpandable(app, R.array.Radio111241_track_types, R.array.Radio111241_track_files));
        // TrackType.of falls back to the address's extension when the given type is empty or null,
        // even with a query after it, while an explicit file type wins over an .m3u extension.
        assertEquals(AudioItem.TrackType.PLS, AudioItem.TrackType.of("", "http://h/list.pls?x=1"));
        assertEquals(AudioItem.TrackType.M3U, AudioItem.TrackType.of(null, "http://h/list.m3u"));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.of("file", "http://h/list.m3u"));
        assertFalse(AudioItem.TrackType.of("stream", "http://h/stream").isPlaylistFile());
    }

    @Test
    public void expanderAddsEveryEntryOfAPlaylistFile() {
        String base = "http://localhost:" + PORT + "/radio111241.";
        // The pls entry is replaced by the entries of the file the server returns; with three
        // items in all it yields two, at 0 and 1, and the direct stream follows at 2.
        Playlist fromPls = new Playlist.PlaylistExpander("owner", "path").expand(
                new String[]{base + "pls", "http://localhost:" + PORT + "/stream"},
                new String[]{"List", "Direct"}, new String[]{"d1", "d2"},
                new String[]{"pls", "stream"}).build();
        assertEquals(3, fromPls.size());
        assertEquals("http://localhost:" + PORT + "/stream2", fromPls.getItem(1).uri);
        assertEquals("d1", fromPls.getItem(1).description);
        assertEquals("Direct", fromPls.getItem(2).title);
        assertEquals("owner", fromPls.id);

        // The #EXTM3U header, the blank line and the # comment give no entries; the #EXTINF title
        // One goes with the address after it, and the relative address is kept as written with a
        // null title.
        List<String[]> entries = Playlist.PlaylistExpander.parse(
                "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n\n# comment\nrelative/2\n", AudioItem.TrackType.M3U);
        assertEquals(2, entries.size());
        assertEquals("One", entries.get(0)[1]);
        assertEquals("relative/2", entries.get(1)[0]);
        assertNull(entries.get(1)[1]);
    }

    @Test
    public void expanderFailsOnAMissingOrEmptyPlaylistFile() {
        String[] one = {"x"};
        // Each list has a single playlist entry, and build() returns null when it cannot be
        // expanded: /missing read as m3u and /7.html read as pls.
        assertNull(new Playlist.PlaylistExpander("o", "p").expand(
                new String[]{"http://localhost:" + PORT + "/missing"}, one, one, new String[]{"m3u"}).build());
        assertNull(new Playlist.PlaylistExpander("o", "p").expand(
                new String[]{"http://localhost:" + PORT + "/7.html"}, one, one, new String[]{"pls"}).build());
    }

    @Test
    public void loaderRoundTripAndManagerAgeCheck() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("owner", "path").expand(
                new String[]{"http://a/1", "http://a/2.mp3"}, new String[]{"One", "Two"},
                new String[]{"", "second"}, new String[]{"stream", "file"}).build();
        // Making index 1 current checks that the round trip keeps the current index, along with
        // owner id, description and the type strings turned into TrackType.
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(app, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "t.json");
        Playlist loaded = loader.getPlaylist(app);
        assertFalse(loader.hasFailed());
        assertEquals("owner", loaded.id);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("second", loaded.getItem(1).description);
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        Host host = new Host();
        // With a one-day max age of 86400000 ms, the file just saved counts as FRESH.
        app.startService(load("t.json", 86400000L));
        host.idle();
        assertEquals(PlaylistStatus.FRESH, Radio111241_PlaylistManager.readStatus(app));
        // Sleeping 5 ms makes the file older than the 1 ms max age of the next LOAD, so it reads
        // as STALE.
        Thread.sleep(5);
        app.startService(load("t.json", 1L));
        host.idle();
        assertEquals(PlaylistStatus.STALE, Radio111241_PlaylistManager.readStatus(app));
        // A file name that this test never saved gives NOT_FOUND.
        app.startService(load("none.json", 86400000L));
        host.idle();
        assertEquals(PlaylistStatus.NOT_FOUND, Radio111241_PlaylistManager.readStatus(app));
    }

    @Test
    public void failedFetchEndsInErrorStatusWithoutACrash() {
        // The server is stopped before the screen opens, so the first expansion fails: status
        // ERROR_EXPANDING, an empty list, and the screen stays open.
        server.stop();
        Host host = new Host();
        Radio111241 station = host.launch(Radio111241.class, new Intent(app, Radio111241.class));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio111241_PlaylistManager.readStatus(station));
        assertEquals(0, Host.rows(station).size());
        assertFalse(station.isFinishing());
    }

    private Intent load(String filename, long maxAgeMillis) {
        // The LOAD action is the manager's action prefix followed by action.LOAD; the file name
        // and maximum age in milliseconds travel as extras under the manager's full extra names.
        Intent intent = new Intent(Radio111241_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                app, Radio111241_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }
}
