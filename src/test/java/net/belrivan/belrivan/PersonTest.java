/*
 * Robolectric tests for the Person screen, which shows one person looked up by number. Search from
 * the bar opens Person with a number dialog and the own-gender prompt, and the person appears only
 * once the number passes and the gender is known. Other tests vote through the screen and compare
 * the result with the backend's counts fetched by ask. They also check the share text and the
 * comments intent, and cover a person already voted on and an unknown number.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonTest {

    /**
     * Types into the dialog's field and presses its button, as a user would.
     */
    private static void enterNumber(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(number);
        dialog.findViewById(R.id.button).performClick();
    }

    /** The search asks for a number, checks it, asks the own gender first and shows that person. */
    @Test
    public void searchByNumberShowsThatPerson() {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.imageButtonSearch);
        Person person = next(main, Person.class);
        assertTrue(shown(person, R.id.linearLayoutSelectGenderMenWomenOther));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        enterNumber(dialog, "");
        assertEquals("Enter person number.", ShadowToast.getTextOfLatestToast());
        // Eleven digits is refused, and the dialog stays open for another try.
        enterNumber(dialog, "12345678901");
        assertEquals("Invalid number.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A valid number closes the dialog, but the person shows only after the gender is chosen;
        // women is stored as "w".
        enterNumber(dialog, "1005");
        assertFalse(dialog.isShowing());
        idle(500);
        assertFalse(shown(person, R.id.linearLayoutUpOrDown));
        tap(person, R.id.buttonSelectGenderWomen);
        assertEquals("w", person.getSharedPreferences("Preferences", 0).getString("g", ""));
        waitUntil(() -> shown(person, R.id.linearLayoutUpOrDown));
        assertEquals("Zoe Lane", text(person, R.id.textViewNameUpOrDown));
        assertEquals("(1005)", text(person, R.id.textViewPersonNumberUpOrDownResult));
        assertTrue(shown(person, R.id.linearLayoutUpOrDownButtons));
    }

    /** Voting that person shows the results, the backend counts it and the voted list is kept; share and comments follow. */
    @Test
    public void voteOnTheSearchedPerson() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.imageButtonSearch);
        Person person = next(main, Person.class);
        tap(person, R.id.buttonSelectGenderMen);
        enterNumber(ShadowDialog.getLatestDialog(), "1012");
        waitUntil(() -> shown(person, R.id.linearLayoutUpOrDown));
        // Reads the counts straight from the backend with an empty user id before voting. down is
        // the total expected after this down vote.
        JSONObject before = ask("a_get_person_by_number", "user_id", "", "person_number", "1012");
        int down = before.getInt("down_total") + 1, up = before.getInt("up_total");

        tap(person, R.id.buttonDown);
        assertTrue(shown(person, R.id.linearLayoutUpOrDownResult));
        // The label says "Vote" only for a total of exactly 1; for example, up 3 and down 4 gives
        // "7 Votes".
        assertEquals((up + down) + (up + down == 1 ? " Vote" : " Votes"), text(person, R.id.textViewTotalVotes));
        // The user's gender is men, so down_men rises by one in the breakdown.
        assertTrue(text(person, R.id.textViewResultWouldDownDetails).contains("\n" + (before.getInt("down_men") + 1) + " Men\n"));
        // Polls until the backend's down total includes the vote.
        waitUntil(() -> askInt("down_total", "a_get_person_by_number", "user_id", "", "person_number", "1012") == down);
        // The voted list is kept encrypted under "vup". After this vote it holds person id 12, the
        // id the comments screen also gets for number 1012.
        assertEquals("12", AESCrypt.decrypt("vu", person.getSharedPreferences("Preferences", 0).getString("vup", "")));

        // Share opens a chooser, and the text to send sits in its EXTRA_INTENT.
        Intent send = opened(person, R.id.imageButtonShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out Jack Wells (1012) in World Number 1. " + up + " voted UP and " + down
                + " voted DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan", send.getStringExtra(Intent.EXTRA_TEXT));
        // Comments opens with the person id and the option just voted.
        Intent comments = opened(person, R.id.imageButtonComments);
        assertEquals("12", comments.getStringExtra("personId"));
        assertEquals("down", comments.getStringExtra("selectedOption"));
    }

    /** A person the user already voted on shows the already-voted panel, whose button shows the results; an unknown number the invalid panel. */
    @Test
    public void alreadyVotedAndInvalidNumber() {
        MainActivity main = start(MainActivity.class, new Intent());
        // These taps store the own gender as other. The vote itself is then cast through the
        // backend with this user's id.
        tap(main, R.id.buttonShowMen);
        tap(main, R.id.buttonShowOther);
        tap(main, R.id.buttonSelectGenderOther);
        String userId = main.getSharedPreferences("Preferences", 0).getString("u", "");
        ask("a_vote", "user_id", userId, "up_or_down", "up", "person_id", "8", "gender", "other");

        // Opened directly with a number, so no dialog is involved.
        Person person = start(Person.class, new Intent().putExtra("personNumber", "1008"));
        waitUntil(() -> shown(person, R.id.linearLayoutUpOrDown));
        assertTrue(shown(person, R.id.linearLayoutAlreadyVoted));
        assertFalse(shown(person, R.id.linearLayoutUpOrDownButtons));
        tap(person, R.id.buttonNextAlreadyVoted);
        assertTrue(shown(person, R.id.linearLayoutUpOrDownResult));
        assertEquals("Owen Park", text(person, R.id.textViewNameUpOrDownResult));
        // The breakdown counts the earlier vote under Other.
        assertTrue(text(person, R.id.textViewResultWouldUpDetails).contains(" Other\n"));

        // 99999 matches no person, so only the invalid panel shows.
        Person unknown = start(Person.class, new Intent().putExtra("personNumber", "99999"));
        waitUntil(() -> shown(unknown, R.id.linearLayoutInvalidNumber));
        assertFalse(shown(unknown, R.id.linearLayoutLoading));
        assertFalse(shown(unknown, R.id.linearLayoutUpOrDown));
    }
}
