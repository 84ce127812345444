package com.valsazo.khmersong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.api.MusicApiStub;

/**
 * The host's part for the tests and the launcher: the API stub, a fresh process state per test,
 * and running the activities and services the app starts as Android would.
 */
public final class TestSupport {

    /**
     * Started once and shared by every test in the JVM. newProcess resets state around it but
     * never restarts it.
     */
    public static MusicApiStub api;

    /**
     * One controller per service class, so a second start of a service reaches the instance
     * already created.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private TestSupport() {
    }

    /**
     * A new process: static state back to its start values, the API stub at AppConfig.apiUrl, the
     * Picasso provider created as the system would.
     */
    public static void newProcess() throws Exception {
        if (api == null)
            api = MusicApiStub.start();
        AppConfig.apiUrl = api.baseUrl();
        AppConfig.songList.clear();
        AppConfig.queueName = "";
        AppConfig.playPosition = 0;
        AppConfig.prepareCount = 0;
        AppConfig.shuffleEnabled = false;
        AppConfig.repeatOne = false;
        AppConfig.playbackStarted = false;
        AppConfig.mainActivityRunning = false;
        AppConfig.appContext = null;
        PlayerService.player = null;
        services.clear();
        // Nulls these singleton fields so state from an earlier test is not seen.
        setStatic(MusicDatabaseHelper.class, "instance", null);
        setStatic(EventBusHolder.class, "eventBus", null);
        setStatic(EventBus.class, "defaultInstance", null);
        // Creates Picasso's provider, as the system would at process start, so Picasso has a
        // context to use.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valsazo.khmersong.com.squareup.picasso");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user allows storage access. */
    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (its clock moving) and the started services until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        // The deadline is wall time, while the looper clock moves only 20 ms per round.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked only after a round, so even a condition already true costs one round.
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // Gives the stub's server threads real time to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the main looper's clock, delivering started services on the way. */
    public static void idleFor(long millis) {
        // Moves in 50 ms steps, rounding up: idleFor(120) advances 150 ms. Zero or less only
        // delivers services.
        for (long t = 0; t < millis; t += 50) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        runServices();
    }

    /** Delivers every service start the app made: one instance per service class, as Android keeps it. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        // Drains every pending start, including starts that a delivered service makes itself.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                // create() runs only on a class's first start. Later starts go to the same
                // instance with the new intent.
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Launches the activity that from last started, as Android would, and returns it. */
    public static Activity launchNext(Activity from) {
        // Consumes that intent, so a second call needs a second start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity was started");
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume until it is visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every shown view of a type below root, in layout order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view that is not shown hides its whole subtree, so that subtree is not searched.
        if (!view.isShown())
            return;
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The first shown list below root whose adapter has rows, or null. */
    public static RecyclerView shownList(View root) {
        // Lists with no adapter or no rows are skipped. The first match is taken in depth-first
        // order.
        for (RecyclerView list : find(root, RecyclerView.class))
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0)
                return list;
        return null;
    }

    /** Pulls a swipe-refresh layout down, as the user does to reload its list. */
    public static void pullToRefresh(View layout) throws Exception {
        // Reads the library's private listener field. The refresh runs at once, with no gesture or
        // animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The text of a row's view with the given id. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
