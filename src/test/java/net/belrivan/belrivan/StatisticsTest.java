/*
 * Goes from the main screen to Profile and then to Statistics after one DOWN vote has been seeded
 * through the backend. It then checks that the first title and body pair reflects that vote, that
 * a later body is shown and that the fifth pair is hidden.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /** The five title/body pairs the backend computes for the user; an empty one stays hidden. */
    @Test
    public void statisticsShowTheUsersFigures() {
        MainActivity main = start(MainActivity.class, new Intent());
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        // The first body expects exactly this one vote, so the user must have cast no other.
        ask("a_vote", "user_id", userId, "up_or_down", "down", "person_id", "3", "gender", "women");
        tap(main, R.id.imageButtonProfile);
        Profile profile = next(main, Profile.class);
        tap(profile, R.id.textViewStatistics);
        Statistics statistics = next(profile, Statistics.class);
        // The statistics panel appears only after the load, and the loading panel must be hidden
        // by then.
        waitUntil(() -> shown(statistics, R.id.linearLayoutStatistics));
        assertFalse(shown(statistics, R.id.linearLayoutLoading));
        assertEquals("Your votes", text(statistics, R.id.textViewT1));
        assertEquals("You voted 1 times: 0 UP and 1 DOWN.", text(statistics, R.id.textViewB1));
        assertEquals("All votes", text(statistics, R.id.textViewT2));
        assertTrue(shown(statistics, R.id.textViewB4));
        // The fourth body is shown while both parts of the fifth pair are hidden, so visibility is
        // decided per pair.
        assertFalse(shown(statistics, R.id.textViewT5));
        assertFalse(shown(statistics, R.id.textViewB5));
    }
}
