package com.fenvanix.wisconsinusa;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The track-info job: Radio111241's "Track info" shows a live stream's listener stats from the
 * server's 7.html status page, or a file's tags, in dialog 2; failures end in dialog 2 with the
 * item's own title, and a stream whose status page failed is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class TrackInfoTest {

    /** The port that Radio111241's track files name */
    private static final int PORT = 8741;
    private static final String STREAM = "http://localhost:" + PORT + "/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Socket> listeners = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StreamServer server;
    private HttpServer statusServer;

    @Before
    public void startServer() throws IOException {
        System.setProperty("stream.title", "Song, with a comma");
        try {
            server = new StreamServer(PORT).start();
        } finally {
            System.clearProperty("stream.title");
        }
    }

    @After
    public void stopServers() throws IOException {
        // A screen left started keeps its receivers in the process-wide LocalBroadcastManager.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (Socket socket : listeners)
            socket.close();
        server.stop();
        if (statusServer != null)
            statusServer.stop(0);
    }

    @Test
    public void liveStreamShowsTheServersListenersAndSong() throws Exception {
        listen();
        listen();
        Host host = new Host();
        Radio111241 station = open(host).get();

        Dialog progress = askTrackInfo(station, "main stream");
        assertTrue(progress.isShowing());
        host.idle();

        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("radio111241 (main stream)\n\nSong, with a comma", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 32\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(station.lastBadHtml);
    }

    @Test
    public void aRestartDuringTheFetchFetchesAgain() throws Exception {
        Host host = new Host();
        ActivityController<Radio111241> controller = open(host);
        server.stop();
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger asked = statusPage("<html><body>4,1,6,32,3,128,Restarted</body></html>", answer);
        askTrackInfo(controller.get(), "main stream");

        controller.recreate();
        answer.countDown();
        host.idle();

        assertEquals(2, asked.get());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("radio111241 (main stream)\n\nRestarted", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
        assertNull(controller.get().pendingItem);
    }

    @Test
    public void statusPageParser() {
        ListenerStats stats = ListenerStats.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><BODY>5,1,9,100,4,64,Artist - Song, Live &amp; Loud</body></html>");
        assertEquals(5, stats.currentListeners);
        assertEquals(1, stats.streamStatus);
        assertEquals(9, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(4, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Artist - Song, Live & Loud", stats.getSongTitle());
        assertEquals("", ListenerStats.parse("0,0,0,32,0,128,").getSongTitle());

        assertNull(ListenerStats.parse("<html><body>5,1,9,100</body></html>"));
        assertNull(ListenerStats.parse("<html><body>five,1,9,100,4,64,Song</body></html>"));
        assertNull(ListenerStats.parse("<html><body>not found</body></html>"));
        assertNull(ListenerStats.parse(null));
    }

    @Test
    public void failedFetchesReportTheirErrorThenNoStats() throws Exception {
        Host host = new Host();
        String down = "http://localhost:" + freePort() + "/stream";
        assertEquals(down + " " + MetadataFetchTask.ERROR_IO + " null", fetch(host, down));
        server.stop();
        AtomicInteger asked = statusPage(null);
        assertEquals(STREAM + " " + MetadataFetchTask.ERROR_NO_STATUS_PAGE + " null", fetch(host, STREAM));
        statusServer.stop(0);
        statusPage("<html><body>1,1,1</body></html>");
        assertEquals(STREAM + " " + MetadataFetchTask.ERROR_BAD_HTML + " null", fetch(host, STREAM));
        assertEquals(1, asked.get());
        assertEquals("ftp://localhost/stream " + MetadataFetchTask.ERROR_NO_STATUS_PAGE + " null",
                fetch(host, "ftp://localhost/stream"));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownWithoutStatsAndNotAskedAgain() throws Exception {
        Host host = new Host();
        Radio111241 station = open(host).get();
        server.stop();
        AtomicInteger asked = statusPage(null);

        Dialog progress = askTrackInfo(station, "main stream");
        host.idle();
        assertFalse(progress.isShowing());
        assertEquals(STREAM, station.lastBadHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("radio111241 (main stream)", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, asked.get());

        // Now the server has a good page, but the screen does not ask for that stream again,
        // only for another one.
        statusServer.stop(0);
        asked = statusPage("<html><body>3,1,3,32,2,128,Now</body></html>");
        info.dismiss();
        askTrackInfo(station, "main stream");
        host.idle();
        assertTrue(info.isShowing());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(0, asked.get());

        askTrackInfo(station, "backup stream");
        host.idle();
        assertEquals(1, asked.get());
        assertEquals("radio111241 (backup stream)\n\nNow", text(info, R.id.title_text));

        // With the server down the screen does the same (the code records any failure).
        statusServer.stop(0);
        info.dismiss();
        progress = askTrackInfo(station, "backup stream");
        host.idle();
        assertFalse(progress.isShowing());
        assertEquals("radio111241 (backup stream)", text(info, R.id.title_text));
        assertEquals(STREAM + "2", station.lastBadHtml);
    }

    @Test
    public void fileShowsItsTagsOrElseItsOwnTitleAndDescription() throws Exception {
        String tagged = "http://localhost:" + PORT + "/files/tagged.mp3";
        String local = "/sdcard/Music/untagged.mp3";
        DataSource source = DataSource.toDataSource(tagged);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Host host = new Host();
        Radio111241 station = open(host).get();

        // As the context menu's "Track info" does for a file row of a playlist
        station.pendingItem = new AudioItem(tagged, "Item title", "Item description", AudioItem.TrackType.FILE);
        station.showDialog(3);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tagged title", text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Item description", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        station.pendingItem = new AudioItem(local, "Untagged item", "Its description", AudioItem.TrackType.FILE);
        station.showDialog(3);
        host.idle();
        assertTrue(info.isShowing());
        assertEquals("Untagged item", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Its description", text(info, R.id.description_text));
        assertNull(station.pendingItem);
    }

    @Test
    public void otherScreensShowAFilesTagsTooAndKeepItsAddressGood() throws Exception {
        String tagged = "http://localhost:" + PORT + "/files/tagged.mp3";
        DataSource source = DataSource.toDataSource(tagged);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Host host = new Host();
        ActivityController<Radio111264> first = Robolectric.buildActivity(Radio111264.class).setup();
        ActivityController<Radio111255> second = Robolectric.buildActivity(Radio111255.class).setup();
        screens.add(first);
        screens.add(second);
        host.idle();

        // As their context menus' "Track info" do for a file row
        first.get().gettingTrackItem = new AudioItem(tagged, "Item title", "Item description", AudioItem.TrackType.FILE);
        first.get().showDialog(3);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(first.get().lastBadHtml);

        second.get().pendingTrackItem = new AudioItem(tagged, "Item title", "Item description", AudioItem.TrackType.FILE);
        second.get().showDialog(3);
        host.idle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Item description", text(info, R.id.description_text));
    }

    /** Opens Radio111241 as Host.launch does, keeping its controller to close it afterwards */
    private ActivityController<Radio111241> open(Host host) {
        ActivityController<Radio111241> screen =
                Robolectric.buildActivity(Radio111241.class, new Intent(app, Radio111241.class)).setup();
        screens.add(screen);
        host.idle();
        return screen;
    }

    /**
     * Chooses "Track info" in the context menu of the row showing the given text, as a long press
     * does, and returns the progress dialog it opens.
     */
    static Dialog askTrackInfo(android.app.Activity station, String row) throws Exception {
        ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, station));
        Host.row(station, row).createContextMenu(menu);
        String title = station.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                station.onContextItemSelected(item);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no track info item");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Runs a MetadataFetchTask; returns "url code stats" as its listener got them */
    private static String fetch(Host host, String url) {
        final StringBuilder got = new StringBuilder();
        new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
            @Override
            public void onResult(ListenerStats stats) {
                got.append(' ').append(stats);
            }

            @Override
            public void onError(String url, int errorCode) {
                got.append(url).append(' ').append(errorCode);
            }
        }).execute(url);
        host.idle();
        return got.toString();
    }

    /**
     * Serves /7.html on the stations' port with the given page, or 404 for null, and counts the
     * requests for it.
     */
    private AtomicInteger statusPage(String page) throws IOException {
        return statusPage(page, new CountDownLatch(0));
    }

    /** The same, answering only once the given latch is open */
    private AtomicInteger statusPage(final String page, final CountDownLatch answer) throws IOException {
        final AtomicInteger asked = new AtomicInteger();
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 4);
        statusServer.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html"))
                asked.incrementAndGet();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = (page != null ? page : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusServer.start();
        return asked;
    }

    /** Connects a listener to the stream and waits until the server counts it */
    private void listen() throws Exception {
        int before = server.getListenerCount();
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
        listeners.add(socket);
        socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: localhost\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        InputStream in = socket.getInputStream();
        assertTrue(in.read() >= 0);
        for (int i = 0; i < 500 && server.getListenerCount() <= before; i++)
            Thread.sleep(10);
        assertEquals(before + 1, server.getListenerCount());
    }

    private static int freePort() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
