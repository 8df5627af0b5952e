/*
 * Drives the app under Robolectric the way Android would. startLauncher makes every manifest
 * service and registers its binder, and start builds an activity through setup. runServices then
 * feeds recorded startService intents to their services until none are left. The static maps
 * services, activities and binds are shared across calls, so reset runs between tests. serve
 * starts one local HTTP server for the whole JVM, whose answers come from pages and are counted in
 * hits.
 */
package com.mivorio.dev391844.app835828;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the app as Android does and drives its screens under Robolectric, for the tests and StartApp. */
final class AppRunner {
    /** The app's services, one instance each, as Android keeps them (see runServices). */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** The controllers of the activities started here, to drive their lifecycle. */
    private static final Map<Activity, ActivityController<?>> activities = new HashMap<>();
    /** What the stand-in for the network (see serve) answers, by path or by "*.extension". */
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    /** How often the stand-in was asked for each path. */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** The plain intents that bind a service to its binder (see startLauncher): binds, not starts. */
    private static final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Set once by serve's starter thread and kept for the life of the JVM; later serve calls only
     * reset the answers.
     */
    private static HttpServer server;

    private AppRunner() {
    }

    /**
     * The manifest's launcher activity, started as Android starts it (the Application is already made).
     * The manifest's services are made first, so that a screen's bindService gets its service's binder:
     * a plain intent for the service gets that service's; the screens bind AudioService with their own
     * actions (START, PLAY), so any other bind gets AudioService's.
     */
    @SuppressWarnings("unchecked")
    static Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        activities.clear();
        // GET_SERVICES fills the manifest's service list. Each entry's class is loaded and its
        // service created once.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            // The binder is requested with the plain intent, the same one a screen's plain bind
            // uses.
            IBinder binder = controller.get().onBind(new Intent(app, cls));
            if (binder != null) {
                // Robolectric hands this binder out for binds whose intent equals the plain one.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), binder);
                // Remembered so that runServices can tell this plain bind from a real start.
                binds.add(new Intent.FilterComparison(new Intent(app, cls)));
            }
            // Also registered without an intent, so binds with any other intent, such as
            // AudioService's START or PLAY actions, get AudioService's binder.
            if (binder != null && cls == AudioService.class)
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        }
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that an intent names, through its whole start-up, with the services it starts. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible, as a
        // launch does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.put(controller.get(), controller);
        // Services started during that start-up run before the activity is returned.
        runServices();
        return controller.get();
    }

    /** Taps the launcher entry with this title and starts the screen that it asks for. */
    static Activity open(Activity launcher, String title) throws ClassNotFoundException {
        ListView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // performItemClick fires the list's item listener as a tap would; the view is null
                // and the id equals the position.
                list.performItemClick(null, i, i);
                // Robolectric only records the launcher's start request, so it is taken from the
                // shadow and started here.
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("no launcher entry " + title);
    }

    /** The texts a person sees on the screen, in layout order. */
    static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the window into a PNG file. */
    static void screenshot(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a window that has not been laid out still gives a 1
        // by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The activity's controller, to pause, stop or destroy it as Android would. */
    static ActivityController<?> controller(Activity activity) {
        return activities.get(activity);
    }

    /** The app's running instance of a service. */
    static <T extends Service> T service(Class<T> cls) {
        // Throws if the service has not been made since the last reset.
        return cls.cast(services.get(cls).get());
    }

    /**
     * Does Android's part for started services: runs each recorded startService intent through its
     * service's onStartCommand (an IntentService then works on its own thread) and waits for every
     * thread, until no more intents come. Robolectric records a bindService among the started intents
     * too: a bind with the service's plain intent (no action, no extras) starts nothing, so it is skipped.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Work queued beforehand runs first, so that any start it makes is recorded.
        idle();
        // idle runs after every intent, so starts made by a service's work are picked up in the
        // same loop until the queue is empty.
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            // Robolectric records a bindService intent as started too; Android only binds it.
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service that the manifest scan did not make, for instance after reset, is created
            // on its first start.
            ServiceController<?> controller = services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
            // Each intent is delivered with no flags and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs what the threads with a Looper, the main thread last, have queued. */
    static void idle() {
        // Other live threads' loopers, such as an IntentService's worker, run first. Anything they
        // post to the main thread is then run by idleMainLooper.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Destroys the services and forgets the activities, and drops the cache that the process kept
     * (positions of played tracks), so the next test starts afresh.
     */
    static void reset() {
        for (ServiceController<?> controller : services.values())
            controller.destroy();
        services.clear();
        activities.clear();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // LocalBroadcastManager is a singleton on the first test's Application: each test gets its own.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a new manager for the
            // current Application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-in for the network entries of the screens' resources, on localhost:8765 (once,
     * from a daemon thread, so its threads do not keep the JVM alive; while another JVM holds the port
     * it waits up to two minutes), and sets its default answers: a stream server's SHOUTcast stats
     * page, remote playlists of 16 tracks, and remote tracks.
     */
    static synchronized void serve() throws Exception {
        // The answers and counts are reset on every call, even when the server is already running.
        pages.clear();
        hits.clear();
        // Through parse, this line gives 12, 1, 40, 100, 9 and 128 with the title "Night Song".
        pages.put("/7.html", "<html><body>12,1,40,100,9,128,Night Song</body></html>");
        pages.put("*.m3u", m3u("Extra", 16));
        pages.put("*.wav", "RIFF");
        if (server != null)
            return;
        // The array lets the starter lambda hand its last bind failure back to the calling thread.
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            // While the port is taken, it retries every 500 ms for up to 120000 ms; an interrupt
            // gives up at once.
            for (long deadline = System.currentTimeMillis() + 120000; server == null; ) {
                try {
                    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
                } catch (IOException e) {
                    failure[0] = e;
                    if (System.currentTimeMillis() > deadline)
                        return;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Every request is counted, including those answered with 404.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                // The exact path is tried first, then "*" plus the extension. "/extra/3.wav" has
                // no entry of its own, so it gets the "*.wav" answer with status 200. A path with
                // no match gets 404 and "not found".
                String body = pages.get(path);
                if (body == null && path.contains("."))
                    body = pages.get("*" + path.substring(path.lastIndexOf('.')));
                byte[] bytes = (body != null ? body : "not found").getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body.
                exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        });
        starter.setDaemon(true);
        starter.start();
        // join waits until the server is running or the starter has given up, so serve either
        // returns with a running server or throws.
        starter.join();
        if (server == null)
            throw failure[0];
    }

    /** An M3U playlist of remote tracks titled "title 1" and so on. */
    static String m3u(String title, int tracks) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= tracks; i++)
            m3u.append("#EXTINF:60,").append(title).append(' ').append(i).append("\nhttp://localhost:8765/extra/").append(i).append(".wav\n");
        return m3u.toString();
    }
}
