package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheFilterChoiceWithTheOtherPanelsHidden() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertTrue(shown(main, R.id.linearLayoutShowMenWomenBoth));
        assertFalse(shown(main, R.id.scrollViewShowCategories));
        assertFalse(shown(main, R.id.linearLayoutSelectGenderMenWomenOther));
        assertFalse(shown(main, R.id.adView));
        assertTrue(shown(main, R.id.imageButtonProfile));
    }
}
