/*
 * Shared helpers for the screen tests: they start screens with Robolectric, build the next screen
 * from the intent the current one started, read and tap views by id, and post JSON straight to the
 * backend to seed or inspect its data. waitUntil is the one loop that advances time, and idle
 * builds on it, so background tasks and the work they post to the main looper both move on while a
 * test waits. beforeTheTasksRun holds AsyncTasks back, so a test can make several taps before any
 * of their tasks starts.
 */
package net.belrivan.belrivan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Helpers for driving the app's screens under Robolectric against the running backend stand-in. */
final class Screens {

    private Screens() {
    }

    /** Lets background tasks run and the main looper catch up until the condition holds (20 s at most). */
    static void waitUntil(BooleanSupplier condition) {
        // The 20-second deadline is in wall-clock time, because the backend replies in real time,
        // not in looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            try {
                // The sleep lets background threads progress, and idling the paused main looper by
                // 20 ms runs the results they posted and fires timers due in that span.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop goes on until the condition holds
                // or the deadline passes.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets background tasks run and the main looper catch up for the given time. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Delegates to waitUntil so the looper keeps advancing; a wait of 20 s or more hits
        // waitUntil's deadline and throws.
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Makes the taps while the app's tasks wait, then lets those run in order, as when the taps come before the first task starts. */
    static void beforeTheTasksRun(Runnable taps) {
        List<Runnable> waiting = new ArrayList<>();
        // Every AsyncTask executed from now on is only collected as a Runnable, not run.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            taps.run();
        } finally {
            // Resetting to null restores the normal executor even when a tap throws, so later
            // tests are not left with held tasks.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The collected tasks then run one after another in the order they were executed, on the
        // serial executor.
        waiting.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
    }

    /** Asks the backend stand-in directly, to see what it has stored; keys and values alternate. */
    static JSONObject ask(String call, Object... keysAndValues) {
        try {
            JSONObject request = new JSONObject();
            // Arguments alternate as key and value. An odd count throws on the missing value, and
            // a key that is not a String fails its cast.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                request.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // The call name becomes the script path, and setDoOutput makes the connection send the
            // JSON body as a POST.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/" + call + ".php").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            // The reply must be a JSON object; an empty or non-object reply raises a
            // JSONException.
            return new JSONObject(reply.toString(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Network and parse failures become AssertionErrors, so the test fails instead of
            // needing checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** One number from the backend stand-in's reply. */
    static int askInt(String key, String call, Object... keysAndValues) {
        // optInt gives -1 when the key is missing or not a number.
        return ask(call, keysAndValues).optInt(key, -1);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Builds the screen that the given one has just started, the way the app hands it on. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so the next call sees the one started after
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertNotNull(intent.getComponent());
        // After the class name is checked, the same intent with its extras builds the screen.
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Taps the view and gives the intent of the screen that the tap started. */
    static Intent opened(Activity activity, int id) {
        tap(activity, id);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list screen's row at position, as its adapter builds it. */
    static View row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        // With no view to reuse, the adapter builds a fresh row on each call, separate from any
        // row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown: INVISIBLE and GONE both give false, and an id missing from
        // the layout throws on null.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
