/*
 * Tests playback through AudioService: screen tests drive MainActivity and Radio111241 through a
 * Host, and Playlist tests call its navigation and matching methods directly. Before each test a
 * StreamServer listens on port 8741, and both stream addresses are registered with
 * ShadowMediaPlayer for Integer.MAX_VALUE milliseconds, so they do not end during a test. Each
 * action is followed by host.idle(), which delivers started intents to the single AudioService
 * instance before anything is asserted. Playback time, track ends and scheduled player errors are
 * reached by moving the main looper's clock with idleFor.
 */
package com.fenvanix.wisconsinusa;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback job: Radio111241 plays, pauses and stops its tracks through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Both addresses are on port 8741, the port startServer opens; STREAM2 is the address the
     * tests expect the backup stream row to play.
     */
    private static final String STREAM = "http://localhost:8741/stream";
    private static final String STREAM2 = "http://localhost:8741/stream2";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;

    @Before
    public void startServer() throws IOException {
        server = new StreamServer(8741).start();
        Host.media(STREAM, Integer.MAX_VALUE);
        Host.media(STREAM2, Integer.MAX_VALUE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void stationPlaysPausesAndStopsATappedTrack() {
        // Creating the Host makes it Host.current, which HostInstrumentation asks for binders when
        // a screen binds to AudioService.
        Host host = new Host();
        MainActivity main = host.launch(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Host.row(main, "Radio111241").performClick();
        Radio111241 station = (Radio111241) host.follow(main);
        // Host keeps one instance per service class, so this is the same AudioService that Host
        // hands binders out from.
        AudioService service = host.service(AudioService.class);

        Host.row(station, "backup stream").performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(STREAM2, service.getCurrentItem().uri);
        assertEquals("radio111241 (backup stream)", text(station, R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        // Moves the clock two seconds into the stream, so the elapsed time display is expected to
        // read 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(station, R.id.time_current));
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with the track title, then a space
        // and the stream's address.
        assertEquals(station.getString(R.string.listening_to, "radio111241 (backup stream)") + " " + STREAM2,
                share.getStringExtra(Intent.EXTRA_TEXT));

        station.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());

        station.findViewById(R.id.stop).performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(station.getString(R.string.no_track), text(station, R.id.track_title));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        // Three tracks a, b, c starting at index 2: a manual advance with the default repeat mode
        // returns false and stays at 2; under ALL_TRACKS an automatic advance wraps 2 to 0 and
        // previous wraps 0 back to 2; under ONE_TRACK an automatic advance stays on 2.
        Playlist list = playlist("a", "b", "c");
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        // At index 0 previous returns false even under ONE_TRACK, while a manual advance still
        // moves 0 to 1, so one-track repeat holds only automatic advances.
        assertFalse(list.previous());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, each of 20 manual advances must land on an index other than the one
        // before it.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, list.getCurrentIndex());
        }
    }

    @Test
    public void playlistsMatchByOwner() {
        Playlist one = playlist("a");
        Playlist other = playlist("b", "c");
        // Both lists come from playlist(), whose owner id is Radio111241, so they match despite
        // different tracks; changing other's id breaks the match, and null does not match.
        assertTrue(one.matches(other));
        other.id = "another screen";
        assertFalse(one.matches(other));
        assertFalse(one.matches(null));
    }

    @Test
    public void endOfTrackMovesOnOrStopsAtTheEnd() {
        Host host = new Host();
        // Two one-second tracks: 1100 ms of clock passes the end of a, and host.idle then lets the
        // service move on to b.
        Host.media("http://h/a.mp3", 1000);
        Host.media("http://h/b.mp3", 1000);
        AudioService service = host.service(AudioService.class);
        Playlist list = playlist("http://h/a.mp3", "http://h/b.mp3");
        service.setPlaylist(list);
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.idle();
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.idle();
        // A second 1100 ms passes the end of b, the last track; with no repeat mode set, the
        // service is expected to stop rather than wrap.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void nextWhilePausedPlaysTheNextTrackFromItsStart() {
        Host host = new Host();
        Host.media("http://h/a.mp3", 1000);
        Host.media("http://h/b.mp3", 1000);
        AudioService service = host.service(AudioService.class);
        Playlist list = playlist("http://h/a.mp3", "http://h/b.mp3");
        service.setPlaylist(list);
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Pause and next are both queued before host.idle, which delivers the started intents one
        // per round in the order they were started.
        app.startService(new Intent(AudioService.ACTION_PAUSE, null, app, AudioService.class));
        app.startService(new Intent(AudioService.ACTION_NEXT, null, app, AudioService.class));
        host.idle();
        // b is 1000 ms long: 600 ms on it is still playing, where a resumed track would have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.idle();
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void badIndexAndPlayerErrorsReachTheScreen() {
        // A 5000 ms STREAM2 source that reports an error with extra -1004 at 100 ms; it takes the
        // place of startServer's entry for the same address.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        broken.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM2), broken);
        Host host = new Host();
        Radio111241 station = host.launch(Radio111241.class, new Intent(app, Radio111241.class));
        AudioService service = host.service(AudioService.class);

        // Index 7 lies past the end of the station's playlist, so the title is expected to show
        // the could-not-get-item error.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 7));
        host.idle();
        assertEquals(station.getString(R.string.error_could_not_get_selected_item),
                text(station, R.id.track_title));

        Host.row(station, "backup stream").performClick();
        host.idle();
        // 200 ms passes the error scheduled at 100 ms; the next idle lets it reach the screen,
        // whose title then carries -1004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.idle();
        assertTrue(text(station, R.id.track_title), text(station, R.id.track_title).contains("-1004"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    private static Playlist playlist(String... uris) {
        // Builds a Radio111241-owned list where each address also serves as title and description
        // and every type is file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio111241", "path");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return expander.expand(uris, uris, uris, types).build();
    }

    private static String text(Radio111241 station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }
}
