package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 22: the top bar's background slideshow runs and stops with the screen; ads never show. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Test
    public void backgroundMovesOnOverTimeAndStopsWithTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        View top = controller.get().findViewById(R.id.linearLayoutTop);
        Drawable first = top.getBackground();
        assertNotNull(first);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Drawable second = top.getBackground();
        assertNotSame(first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotSame(second, top.getBackground());
        assertFalse(shown(controller.get(), R.id.adView));

        controller.pause().stop().destroy();
        Drawable last = top.getBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSame(last, top.getBackground());
    }
}
