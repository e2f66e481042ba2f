/*
 * Drives a view's background as a timed slideshow. start() shows the drawable at index and
 * schedules nextSlide on a Handler. nextSlide cross-fades from that drawable to the next one,
 * advances index and reschedules itself every SLIDE_DURATION, until stop() removes it. index is
 * shared by start() and nextSlide, so a later start() resumes at the slide last faded in.
 */
package net.belrivan.belrivan;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;

/**
 * Cycles a view's background through the given drawables, fading each one into the next, until
 * stop() is called.
 */
public class BackgroundSlideshow {

    /**
     * The fade takes 1500 of each slide's 5000 milliseconds, so each drawable is then fully shown
     * for the remaining 3500.
     */
    private static final int FADE_DURATION = 1500; // milliseconds
    private static final int SLIDE_DURATION = 5000; // milliseconds

    private final View view;
    private final int[] drawables;
    /**
     * nextSlide runs on the looper of the thread that built this object, which must be the thread
     * that owns the view.
     */
    private final Handler handler = new Handler();
    private int index = 0;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            // Wraps to the start: with four drawables and index 3, next is 0.
            int next = (index + 1) % drawables.length;
            Drawable[] layers = {
                    view.getContext().getDrawable(drawables[index]),
                    view.getContext().getDrawable(drawables[next])
            };
            TransitionDrawable transition = new TransitionDrawable(layers);
            transition.setCrossFadeEnabled(true);
            view.setBackground(transition);
            transition.startTransition(FADE_DURATION);
            index = next;
            // The runnable reposts itself, so the cycle goes on with no outside call until stop()
            // removes it.
            handler.postDelayed(this, SLIDE_DURATION);
        }
    };

    public BackgroundSlideshow(View view, int[] drawables) {
        this.view = view;
        this.drawables = drawables;
    }

    public void start() {
        // Clears a pending slide so that calling start() twice does not run two cycles at once.
        handler.removeCallbacks(nextSlide);
        // An empty array fails here with an index error. With one drawable it is shown and never
        // changed, because nothing is scheduled.
        view.setBackgroundResource(drawables[index]);
        if (drawables.length > 1) {
            handler.postDelayed(nextSlide, SLIDE_DURATION);
        }
    }

    public void stop() {
        handler.removeCallbacks(nextSlide);
    }
}
