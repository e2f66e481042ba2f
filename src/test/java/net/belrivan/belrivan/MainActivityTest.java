/*
 * Robolectric tests for the main screen and for the bottom bar shared by all screens. They check
 * the first-start state: a stored user id, the filter step shown and the info card from the
 * backend. They also cover the filter, category and own-gender flow that opens Vote, the info
 * card's link and click count, and whether every screen's bar opens the same targets. Screens
 * helpers start activities, tap views, read the intent a tap starts and call backend actions
 * directly.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start keeps a user id and shows the info card that the backend's data file gives. */
    @Test
    public void startKeepsTheUserIdAndShowsTheInfoCard() {
        // Before any tap only the filter step is shown; the categories and the gender prompt stay
        // hidden.
        MainActivity main = start(MainActivity.class, new Intent());
        assertTrue(shown(main, R.id.linearLayoutShowMenWomenBoth));
        assertFalse(shown(main, R.id.scrollViewShowCategories));
        assertFalse(shown(main, R.id.linearLayoutSelectGenderMenWomenOther));
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        // 36 is the length of a UUID in its usual text form.
        assertEquals(36, userId.length());

        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        assertEquals("Vote on the people of the week", text(main, R.id.textViewInfoTitle));
        assertEquals("New faces every week. Tap to read more.", text(main, R.id.textViewInfoText));
        assertTrue(shown(main, R.id.imageViewInfo));
        // MainActivity.username is a static field filled during this start.
        assertTrue(MainActivity.username.startsWith("User"));
        assertFalse(shown(main, R.id.adView));
    }

    /** Filter, then category; the first time the own gender is asked and kept. */
    @Test
    public void filterAndCategoryOpenVoteAndTheGenderIsAskedOnce() {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.buttonShowWomen);
        assertFalse(shown(main, R.id.linearLayoutShowMenWomenBoth));
        assertTrue(shown(main, R.id.scrollViewShowCategories));
        tap(main, R.id.buttonShowAthletes);
        assertTrue(shown(main, R.id.linearLayoutSelectGenderMenWomenOther));
        // Choosing a category while no gender is stored opens nothing yet, because the gender
        // prompt comes first.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Other is stored as "o". Vote then opens with the filter and category, and the screen
        // returns to the filter step.
        Intent vote = opened(main, R.id.buttonSelectGenderOther);
        assertEquals("o", main.getSharedPreferences("Preferences", 0).getString("g", ""));
        assertEquals(Vote.class.getName(), vote.getComponent().getClassName());
        assertEquals("women", vote.getStringExtra("showMenWomenBoth"));
        assertEquals("athletes", vote.getStringExtra("showType"));
        assertTrue(shown(main, R.id.linearLayoutShowMenWomenBoth));

        tap(main, R.id.buttonShowBoth);
        // With the gender now stored, the category opens Vote at once, without the prompt.
        vote = opened(main, R.id.buttonShowUploaded);
        assertFalse(shown(main, R.id.linearLayoutSelectGenderMenWomenOther));
        assertEquals("both", vote.getStringExtra("showMenWomenBoth"));
        assertEquals("uploaded", vote.getStringExtra("showType"));
    }

    /** Tapping the info card opens its url, and the backend counts the click. */
    @Test
    public void infoCardOpensItsUrlAndCountsTheClick() {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        String url = "http://ratings.example/news";
        // a_add_click both records a click and returns the count, so this call adds one too, and
        // before includes it.
        int before = askInt("clicks", "a_add_click", "url", url);

        Intent open = opened(main, R.id.textViewInfoTitle);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
        int[] asked = {1};
        // Each poll also adds a click. Once the card's click is stored, poll k sees before + 1 +
        // k, so count - before - k equals 1; asked[0] counts the polls.
        waitUntil(() -> askInt("clicks", "a_add_click", "url", url) - before - asked[0]++ == 1);
    }

    /** Every screen's bottom bar opens Top, Upload, Search and Profile; Home goes back. */
    @Test
    public void bottomBarOpensTheScreensFromEveryScreen() {
        // Every screen here carries the same bottom bar.
        Class<?>[] screens = {MainActivity.class, Vote.class, Person.class, Profile.class, Top.class, Statistics.class, Upload.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen, new Intent());
            Intent top = opened(activity, R.id.imageButtonTop);
            assertEquals(screen.getSimpleName(), Top.class.getName(), top.getComponent().getClassName());
            assertEquals("0", top.getStringExtra("users"));
            assertEquals(Upload.class.getName(), opened(activity, R.id.imageButtonUpload).getComponent().getClassName());
            assertEquals(Person.class.getName(), opened(activity, R.id.imageButtonSearch).getComponent().getClassName());
            assertEquals(Profile.class.getName(), opened(activity, R.id.imageButtonProfile).getComponent().getClassName());
            // On the main screen Home leaves it open; on every other screen Home finishes it.
            if (activity instanceof MainActivity) {
                tap(activity, R.id.imageButtonHome);
                assertFalse(activity.isFinishing());
            } else {
                // A fresh instance is used because opening the bar's targets may already have
                // finished the first one, as openScreen does.
                Activity again = start((Class<Activity>) screen, new Intent());
                tap(again, R.id.imageButtonHome);
                assertTrue(screen.getSimpleName(), again.isFinishing());
            }
        }
    }
}
