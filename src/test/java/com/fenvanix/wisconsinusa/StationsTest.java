package com.fenvanix.wisconsinusa;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each station screen besides Radio111241 (which PlaylistTest and PlaybackTest follow in detail)
 * opens from the start screen, lists the playlist expanded from the stand-in server, plays a
 * tapped track, and shows the server's listener figures as its live stream's track info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class StationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;

    @Before
    public void startServer() throws IOException {
        server = new StreamServer(8741).start();
        Host.media("http://localhost:8741/stream", Integer.MAX_VALUE);
        Host.media("http://localhost:8741/stream2", Integer.MAX_VALUE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void everyStationListsPlaysAndDescribesItsPlaylist() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> stations = Host.rows(new Host().launch(MainActivity.class, launch));
        assertEquals(40, stations.size());
        for (String station : stations) {
            if (station.equals("Radio111241"))
                continue;
            Host host = new Host();
            MainActivity main = host.launch(MainActivity.class, launch);
            Host.row(main, station).performClick();
            AndromoActivity screen = (AndromoActivity) host.follow(main);
            List<String> rows = Host.rows(screen);
            assertEquals(station + ": " + rows, 3, rows.size());
            Host.row(screen, "backup stream").performClick();
            host.idle();
            AudioService service = host.service(AudioService.class);
            assertEquals(station, AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertTrue(station, service.getCurrentItem().uri.endsWith("/stream2"));
            TrackInfoTest.askTrackInfo(screen, "live stream");
            host.idle();
            TextView stats = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(station + ": " + stats.getText(), stats.getText().toString().contains(
                    screen.getString(R.string.metadata_max_listeners, 32)));
            screen.findViewById(R.id.stop).performClick();
            host.idle();
            assertEquals(station, AudioService.PlaybackState.Stopped, service.getPlaybackState());
        }
    }
}
