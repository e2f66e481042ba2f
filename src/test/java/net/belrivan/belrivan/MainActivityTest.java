package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: the start keeps a user id and shows the info card that the backend's data file gives. */
    @Test
    public void startKeepsTheUserIdAndShowsTheInfoCard() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertTrue(shown(main, R.id.linearLayoutShowMenWomenBoth));
        assertFalse(shown(main, R.id.scrollViewShowCategories));
        assertFalse(shown(main, R.id.linearLayoutSelectGenderMenWomenOther));
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        assertEquals(36, userId.length());

        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        assertEquals("Vote on the people of the week", text(main, R.id.textViewInfoTitle));
        assertEquals("New faces every week. Tap to read more.", text(main, R.id.textViewInfoText));
        assertTrue(shown(main, R.id.imageViewInfo));
        assertTrue(MainActivity.username.startsWith("User"));
        assertFalse(shown(main, R.id.adView));
    }
}
