/*
 * Checks the timers that screens run on the main looper. The top bar's background must change as
 * looper time passes and must stop changing once the screen is destroyed, and the loading dots
 * must stop too. Time moves only by idling the paused main looper, so the checks do not depend on
 * wall-clock time or the backend.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The top bar's background slideshow runs and stops with the screen; ads never show. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Test
    public void backgroundMovesOnOverTimeAndStopsWithTheScreen() {
        // The controller is kept so the same screen can later be taken through pause, stop and
        // destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        View top = controller.get().findViewById(R.id.linearLayoutTop);
        Drawable first = top.getBackground();
        assertNotNull(first);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Drawable second = top.getBackground();
        // assertNotSame compares Drawable identity, so each six-second step must set a new
        // background object, not only change its picture.
        assertNotSame(first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotSame(second, top.getBackground());
        assertFalse(shown(controller.get(), R.id.adView));

        controller.pause().stop().destroy();
        Drawable last = top.getBackground();
        // Twenty seconds of looper time after destroy would be several slideshow steps, yet the
        // background must still be the same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSame(last, top.getBackground());
    }

    /** The slideshow and the loading dots, which run on every tick whether or not anything loads, stop with each screen. */
    @Test
    public void slideshowAndLoadingDotsStopWithEachScreen() {
        // Each screen is started with an empty intent, so the timers run whether or not there is
        // anything to load.
        for (Class<? extends Activity> screen : List.of(Vote.class, Comments.class, Person.class, Profile.class, Statistics.class, Top.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent()).setup();
            TextView dot = controller.get().findViewById(R.id.textViewLoading1);
            View top = controller.get().findViewById(R.id.linearLayoutTop);
            controller.pause().stop().destroy();
            Drawable last = top.getBackground();
            // Overwriting the first dot's text marks it: a dot timer still running would rewrite
            // it within the six seconds idled below.
            dot.setText("stopped");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(screen.getSimpleName(), "stopped", dot.getText().toString());
            assertSame(screen.getSimpleName(), last, top.getBackground());
        }
    }
}
