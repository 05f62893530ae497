package com.fenvanix.wisconsinusa;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's part that Robolectric leaves to its user: creates the services the app
 * starts or binds, delivers each started intent to its service (one instance per class, as on a
 * device), hands a binding screen the service's real binder (through HostInstrumentation), starts
 * the activities the app starts, and runs the main looper, the services' worker threads and the
 * app's AsyncTasks until the app is idle.
 * Robolectric records a bind intent as a start too, so a bound service also gets it as a start.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The host of the running test or start, which bindService asks for binders */
    static Host current;

    /** Runs the app's AsyncTasks and counts those not yet done */
    private final AtomicInteger tasksRunning = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();

    Host() {
        current = this;
        // A new process: no receivers left from an earlier run.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                tasksRunning.incrementAndGet();
                taskThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            tasksRunning.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /**
     * The real binder of a service, created on first use, as bindService hands it to a client.
     */
    IBinder binder(String className) {
        try {
            Service service = service(Class.forName(className).asSubclass(Service.class));
            return service.onBind(new Intent(app, service.getClass()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service, created on first use.
     */
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Lets the host's MediaPlayer play this address, for the given duration (a live stream: as
     * long as a test runs).
     */
    static void media(String uri, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Runs until no looper has work and no started intent is left undelivered; while the
     * Choreographer is paused, work that waits for the next frame counts as work.
     */
    void idle() {
        for (int round = 0; round < 3000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // idle() on a worker's looper waits for the intent it is handling.
                for (ServiceController<? extends Service> controller : services.values()) {
                    if (controller.get() instanceof IntentService)
                        shadowOf((Looper) ReflectionHelpers.getField(controller.get(),
                                "mServiceLooper")).idle();
                }
                if (tasksRunning.get() > 0) {
                    sleep();
                    continue;
                }
                if (shadowOf(Looper.getMainLooper()).isIdle()
                        && shadowOf(app).peekNextStartedService() == null) {
                    if (!waitsForFrame())
                        return;
                    // The display's next vsync, which a paused Choreographer leaves to the host.
                    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                }
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type);
                @SuppressWarnings("unchecked")
                ServiceController<Service> controller =
                        (ServiceController<Service>) services.get(type.getName());
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the app does not become idle");
    }

    /**
     * Whether messages that are due wait on the main looper behind a sync barrier, which a view
     * posts until its next frame's traversal (only while ShadowChoreographer is paused: otherwise
     * each frame comes at once). An endless animation keeps asking for frames but holds no such
     * message, so it does not keep the app from being idle.
     */
    private static boolean waitsForFrame() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long now = SystemClock.uptimeMillis();
        boolean barrier = false;
        synchronized (queue) {
            for (Message message = ReflectionHelpers.getField(queue, "mMessages");
                    message != null && message.getWhen() <= now;
                    message = ReflectionHelpers.getField(message, "next")) {
                if (message.getTarget() == null)
                    barrier = true;
                else if (barrier && !message.isAsynchronous())
                    return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an activity as the system would, then runs the app until idle.
     */
    <A extends Activity> A launch(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that the given one asked to start, and runs until idle.
     */
    Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return launch(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts of the rows that a screen's list shows, laid out 480 pixels wide and tall enough for every row.
     */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(text(list.getChildAt(i)));
        return texts;
    }

    /**
     * The first row of a screen's list whose text contains the given text.
     */
    static View row(Activity activity, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A view's text, or its children's texts joined by " | ".
     */
    static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (child.length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
