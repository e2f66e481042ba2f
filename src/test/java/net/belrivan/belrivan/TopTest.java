/*
 * Checks the Top screen's three tabs: trending and all-time uploaded people, and users ranked by
 * votes. Top is opened from the bottom bar or started directly with a "users" extra, and each test
 * waits for the rows through waitForList. Every load is told apart from the rows already shown by
 * its adapter object, and the last test holds tab loads back with beforeTheTasksRun to check which
 * taps win. Rows are built from the adapter and checked for numbers, names, medals and the
 * highlighted own row.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopTest {

    /**
     * Waits until the list is shown and its adapter is a different object from before. This relies
     * on each load setting a new adapter, so old rows are never mistaken for new ones; passing
     * null accepts the first adapter.
     */
    private static ListAdapter waitForList(Top top, ListAdapter before) {
        waitUntil(() -> shown(top, R.id.linearLayoutListView) && top.getListView().getAdapter() != before);
        return top.getListView().getAdapter();
    }

    /** Top from the bottom bar shows the trending uploaded people; play opens Person, share sends the place. */
    @Test
    public void topShowsTrendingUploadedPeople() {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.imageButtonTop);
        Top top = next(main, Top.class);
        // Opening from the bottom bar selects the trending tab.
        assertTrue(shown(top, R.id.viewTrending));
        assertEquals("Top uploaded", text(top, R.id.textViewTop));
        waitForList(top, null);
        View first = row(top, 0);
        // Uploaded-people rows number their places without a dot, while users rows use "1.".
        assertEquals("1", rowText(first, R.id.textViewNumber));
        assertEquals("Theo Marsh (1014)", rowText(first, R.id.textViewPersonName));
        // The row's top number is the person's up_total as the backend reports it.
        assertEquals(ask("a_get_person_by_number", "user_id", "", "person_number", "1014").optString("up_total"),
                rowText(first, R.id.textViewTopNumber));

        first.findViewById(R.id.imageViewPlay).performClick();
        assertEquals("1014", shadowOf(top).getNextStartedActivity().getStringExtra("personNumber"));
        first.findViewById(R.id.imageViewShare).performClick();
        Intent send = shadowOf(top).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the name, number and place in the list.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Theo Marsh (1014) is at position 1 in World Number 1."));
    }

    /** The tabs switch lists and headings, each replacing the other's rows; a tab tapped before the last one's rows came shows none of its own. */
    @Test
    public void tabsReplaceTheRows() {
        // With "users" set to "0", Top starts on the trending uploaded list.
        Top top = start(Top.class, new Intent().putExtra("users", "0"));
        ListAdapter trending = waitForList(top, null);
        // The trending and all-time tabs both list every uploaded person, so their counts must
        // match.
        int uploaded = trending.getCount();

        tap(top, R.id.buttonAllTime);
        assertTrue(shown(top, R.id.viewAllTime));
        assertFalse(shown(top, R.id.viewTrending));
        ListAdapter allTime = waitForList(top, trending);
        assertEquals(uploaded, allTime.getCount());
        assertEquals("Nora Blake (1013)", rowText(row(top, 0), R.id.textViewPersonName));
        // Both uploaded tabs share the "Top uploaded" heading; only the users tab changes it.
        assertEquals("Top uploaded", text(top, R.id.textViewTop));

        tap(top, R.id.buttonUsers);
        ListAdapter users = waitForList(top, allTime);
        assertEquals("Top users", text(top, R.id.textViewTop));
        assertTrue(shown(top, R.id.viewUsers));
        // The users row is built from a layout that has a rank image.
        assertNotNull(row(top, 0).findViewById(R.id.imageViewRank));

        tap(top, R.id.buttonTrending);
        ListAdapter again = waitForList(top, users);
        assertEquals(uploaded, again.getCount());
        assertEquals("Theo Marsh (1014)", rowText(row(top, 0), R.id.textViewPersonName));

        // Both taps are made before either tab's load starts, and then the loads run in tap order.
        beforeTheTasksRun(() -> {
            tap(top, R.id.buttonTrending);
            tap(top, R.id.buttonAllTime);
        });
        ListAdapter last = waitForList(top, again);
        // waitForList returns the first new adapter, so this passes only if the earlier trending
        // load sets no rows once all time has been tapped.
        assertEquals("Nora Blake (1013)", rowText(row(top, 0), R.id.textViewPersonName));
        assertEquals(uploaded, last.getCount());
    }

    /** Users ranked by votes cast: medals on places 1 to 3, a divider below, the user's own row highlighted. */
    @Test
    public void usersRowsShowMedalsAndTheOwnRow() {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        // One UP vote puts this user among the voters, and it is why the own row expects 100% UP.
        ask("a_vote", "user_id", userId, "up_or_down", "up", "person_id", "4", "gender", "women");
        // With "users" set to "1", Top starts on the users tab.
        Top top = start(Top.class, new Intent().putExtra("users", "1"));
        assertTrue(shown(top, R.id.viewUsers));
        assertEquals("Top users", text(top, R.id.textViewTop));
        ListAdapter users = waitForList(top, null);
        // At least four rows are needed so that place 4, the first without a medal, can be
        // checked.
        assertTrue(users.getCount() >= 4);

        for (int place = 1; place <= 4; place++) {
            View row = row(top, place - 1);
            assertEquals(place + ".", rowText(row, R.id.textViewNumber));
            // Places 1 to 3 show the medal and colour bar and hide the divider; from place 4 the
            // reverse holds.
            int medal = place <= 3 ? View.VISIBLE : View.GONE;
            assertEquals(medal, row.findViewById(R.id.imageViewRank).getVisibility());
            assertEquals(medal, row.findViewById(R.id.viewColor).getVisibility());
            assertEquals(place <= 3 ? View.GONE : View.VISIBLE, row.findViewById(R.id.viewDivider).getVisibility());
        }
        boolean found = false;
        for (int i = 0; i < users.getCount(); i++) {
            View row = row(top, i);
            // The own row is found by username text, so this needs the name to be unique in the
            // list.
            boolean mine = rowText(row, R.id.textViewUsername).equals(MainActivity.username);
            int background = ((ColorDrawable) row.findViewById(R.id.linearLayoutContainer).getBackground()).getColor();
            // The own row's container is green (#00bf5d) and every other row is white.
            assertEquals(Color.parseColor(mine ? "#00bf5d" : "#ffffff"), background);
            if (mine) {
                found = true;
                assertTrue(rowText(row, R.id.textViewVotes).matches("\\d+ votes"));
                assertEquals("100% UP", rowText(row, R.id.textViewVotesPercentage));
            }
        }
        assertTrue(found);
    }
}
