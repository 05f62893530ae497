package com.fenvanix.wisconsinusa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: opens the manifest's MAIN/LAUNCHER screen and prints
 * what it shows; with -Dstation=NAME it taps that station's row and prints the station screen.
 * Each screen is also drawn to target/screen-NAME.png, with Robolectric's native graphics. Not a
 * test: run it by name, mvn test -Dtest=StartApp [-Dstation=Radio111241].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int[] CONTROLS = {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // With real fonts the playing title overflows its view, so its marquee asks for frames for
        // ever: frames come with the clock (Host.idle delivers those that work waits for), not at
        // once on each request, else the main looper never becomes idle.
        ShadowChoreographer.setPaused(true);
        Host host = new Host();
        String server = "http://localhost:" + System.getProperty("stream.port", "8741");
        Host.media(server + "/stream", Integer.MAX_VALUE);
        Host.media(server + "/stream2", Integer.MAX_VALUE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = host.launch(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch);
        show(screen, "start");
        String station = System.getProperty("station", "");
        if (!station.isEmpty()) {
            Host.row(screen, station).performClick();
            screen = host.follow(screen);
            show(screen, station);
        }
    }

    private void show(Activity screen, String name) throws Exception {
        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + " ==\n");
        for (String row : Host.rows(screen))
            out.append("  [ ").append(row).append(" ]\n");
        View controls = screen.findViewById(R.id.music_controls);
        if (controls != null && controls.getVisibility() == View.VISIBLE) {
            out.append("  controls:");
            for (int id : CONTROLS) {
                View control = screen.findViewById(id);
                if (control != null && control.getVisibility() == View.VISIBLE)
                    out.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
            out.append("\n  title: ").append(Host.text(screen.findViewById(R.id.track_title)))
                    .append("  time: ").append(Host.text(screen.findViewById(R.id.time_current)))
                    .append('\n');
        }
        for (Toast toast : shadowOf(app).getShownToasts())
            out.append("  toast: ").append((CharSequence) ReflectionHelpers.getField(toast, "mText")).append('\n');
        System.out.println(out);

        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + name + ".png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("  drawn to " + png.getPath());
    }
}
