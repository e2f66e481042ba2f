/*
 * Drives the Profile screen under Robolectric. Each test builds a user through the main screen,
 * seeds votes and sometimes an upload by calling the backend directly, then opens Profile from the
 * bottom bar and reads what it shows. All helpers go through Screens for starting screens,
 * tapping, waiting and asking the backend. The user id is always read from the "u" entry of the
 * "Preferences" file that the main screen wrote. Profile is opened only after the main screen's
 * first load has finished, and the username dialog is reached only through the edit button.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** A user known to the main screen who has voted, and (when a name is given) uploaded one person; its Profile, opened from the bottom bar. */
    private static Profile profileOf(String uploadName) {
        MainActivity main = start(MainActivity.class, new Intent());
        // Waiting for the info title lets the main screen finish its first load before its stored
        // user id is read and sent with the seeded calls.
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        // One UP and one DOWN vote, which the first test later reads back as "2 Votes" and "1 UP /
        // 1 DOWN".
        ask("a_vote", "user_id", userId, "up_or_down", "up", "person_id", "1", "gender", "men");
        ask("a_vote", "user_id", userId, "up_or_down", "down", "person_id", "2", "gender", "men");
        if (uploadName != null) {
            // The person is uploaded through the backend directly, so it reaches Profile's list
            // without the Upload screen being used.
            ask("a_upload_person", "user_id", userId, "name", uploadName, "gender", "women", "image", "iVBORw0KGgo=");
        }
        tap(main, R.id.imageButtonProfile);
        Profile profile = next(main, Profile.class);
        // Returns only after the loading panel is hidden, so callers can read the views at once.
        waitUntil(() -> !shown(profile, R.id.linearLayoutLoading));
        return profile;
    }

    /** Username, rank, votes, UP/DOWN votes and the own uploaded people; rank and statistics open their screens. */
    @Test
    public void profileShowsTheUserAndTheUploadedPeople() {
        Profile profile = profileOf("Kim Vale");
        String userId = profile.getSharedPreferences("Preferences", 0).getString("u", "");
        assertEquals(MainActivity.username, text(profile, R.id.textViewUsername));
        // The expected rank comes from the backend's own reply for this user, so the check holds
        // however many other users exist.
        assertEquals("#" + ask("a_get_uploaded_people", "user_id", userId).optString("rank"), text(profile, R.id.textViewRank));
        assertEquals("2 Votes", text(profile, R.id.textViewVotes));
        assertEquals("1 UP / 1 DOWN", text(profile, R.id.textViewVotesUpDown));
        assertTrue(shown(profile, R.id.linearLayoutListView));
        assertEquals(1, profile.getListView().getAdapter().getCount());
        View row = row(profile, 0);
        String name = ((TextView) row.findViewById(R.id.textViewPersonName)).getText().toString();
        // The number in parentheses is given out by the backend, so only its form is checked; the
        // name is passed as the message so a mismatch prints it.
        assertTrue(name, name.matches("Kim Vale \\(\\d+\\)"));
        // A person who was uploaded just now has no votes, so its top number reads "0".
        assertEquals("0", ((TextView) row.findViewById(R.id.textViewTopNumber)).getText().toString());

        // Tapping the rank starts a screen with the "users" extra set to "1", and tapping the
        // statistics text starts Statistics.
        assertEquals("1", opened(profile, R.id.textViewRank).getStringExtra("users"));
        assertEquals(Statistics.class.getName(), opened(profile, R.id.textViewStatistics).getComponent().getClassName());
    }

    /** A free name is stored and shown at once; a name another user has is refused with the backend's message. */
    @Test
    public void changeUsername() {
        Profile profile = profileOf(null);
        assertTrue(shown(profile, R.id.linearLayoutNoUploadedImages));
        // The remainder of nanoTime has at most nine digits, so "Tester" plus the suffix is at
        // most 15 characters. That keeps it inside the 20-character limit while differing between
        // runs, so the name is free.
        String free = "Tester" + (System.nanoTime() % 1000000000L);
        changeTo(profile, free);
        waitUntil(() -> "Changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(free, text(profile, R.id.textViewUsername));
        // The static username changes too, so other screens that read it see the new name.
        assertEquals(free, MainActivity.username);

        // This name is expected to belong to another user already, so the shown username must keep
        // the previous value.
        changeTo(profile, "Anna");
        waitUntil(() -> "Username is already taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(free, text(profile, R.id.textViewUsername));
    }

    /**
     * Opens the edit dialog, types the name and presses its button. The dialog is returned so
     * callers can check whether it stayed open; the latest dialog is the one that the edit tap has
     * just shown.
     */
    private static Dialog changeTo(Profile profile, String name) {
        tap(profile, R.id.imageButtonEdit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.button).performClick();
        return dialog;
    }

    /** The change-username dialog refuses empty, same, short, long and non-alphanumeric names, each with its own message. */
    @Test
    public void usernameChecks() {
        Profile profile = profileOf(null);
        // Each pair is a typed name and the toast it must give.
        String[][] refused = {
                {"", "Enter new username."},
                {MainActivity.username.toLowerCase(), "New username is the same as the old username."},
                {"ab", "Username need to have more than 2 characters."},
                {"abcdefghijklmnopqrstu", "Username can have a maximum of 20 characters."},
                {"two words", "Username can have only letters and numbers."},
                {"dash-ed", "Username can have only letters and numbers."},
        };
        for (String[] check : refused) {
            Dialog dialog = changeTo(profile, check[0]);
            // The typed name is the assertion message, so a failing case names itself.
            assertEquals(check[0], check[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // A refused name leaves the dialog open; dismissing it makes the next changeTo find a
            // freshly opened one.
            dialog.dismiss();
        }
    }

    /** Play opens Person by number; delete shows the wait dialog, the backend deletes and the list reloads without it. */
    @Test
    public void playAndDeleteAnUploadedPerson() {
        Profile profile = profileOf("Rae Dunn");
        View row = row(profile, 0);
        String name = ((TextView) row.findViewById(R.id.textViewPersonName)).getText().toString();
        // The person number is taken from between the parentheses of the row's name.
        String number = name.substring(name.indexOf('(') + 1, name.indexOf(')'));
        row.findViewById(R.id.imageViewPlay).performClick();
        Intent play = shadowOf(profile).getNextStartedActivity();
        assertEquals(Person.class.getName(), play.getComponent().getClassName());
        assertEquals(number, play.getStringExtra("personNumber"));
        row.findViewById(R.id.imageViewShare).performClick();
        Intent share = shadowOf(profile).getNextStartedActivity();
        // Share wraps a send intent inside a chooser, and the text begins with the row's full name
        // and number.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out " + name));

        row.findViewById(R.id.imageViewDelete).performClick();
        // The tap on delete shows a wait dialog at once, before the backend answers.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals("Please wait...", ((TextView) wait.findViewById(R.id.textViewProgressDialog)).getText().toString());
        waitUntil(() -> !wait.isShowing());
        // askInt gives -1 when the key is absent, so this expects the backend to answer with a
        // result of 0 for the deleted number.
        assertEquals(0, askInt("result", "a_get_person_by_number", "user_id", "", "person_number", number));
        // The list is reloaded by starting a fresh Profile and finishing the current one, not by
        // refilling the adapter in place.
        Profile reloaded = next(profile, Profile.class);
        assertTrue(profile.isFinishing());
        waitUntil(() -> shown(reloaded, R.id.linearLayoutNoUploadedImages));
        assertFalse(shown(reloaded, R.id.linearLayoutListView));
    }
}
