/*
 * Starts MainActivity under Robolectric, waits for its info card, then prints the visible text of
 * the screen by walking its view tree. A card that never appears is reported on the console
 * instead of failing the run, so the printing still happens.
 */
package net.belrivan.belrivan;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: builds the launcher screen under Robolectric, lets its first load finish and
 * prints what the screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        MainActivity main = Screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        try {
            // waitUntil signals a timeout with an AssertionError; it is caught so the screen is
            // printed either way.
            Screens.waitUntil(() -> Screens.shown(main, R.id.textViewInfoTitle));
        } catch (AssertionError e) {
            System.out.println("(the info card did not load: is the backend stand-in running?)");
        }
        System.out.println("=== " + main.getClass().getSimpleName() + " ===");
        print(main.getWindow().getDecorView());
    }

    /**
     * Walks depth-first, children in layout order. A view that is not shown is skipped together
     * with its whole subtree. Buttons are TextViews, so their labels print too, and an image
     * prints its content description in brackets.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
