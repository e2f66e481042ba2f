/*
 * Drives the Vote screen. It loads a queue from the backend for the chosen filter and category,
 * counts UP or DOWN at once on the result panel with percentages, sends the vote and adds the
 * person's id to an AESCrypt-encrypted "vp" list in preferences. Rate prompts are counted through
 * MainActivity's static fields and the "r" and "spc" preferences. Those statics are shared by
 * every test in the run, so showLimit is reset before each test. Backend counts are read before
 * voting so that expected figures can be derived from them.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    @Before
    public void freshPromptCounter() {
        // showLimit is static and outlives a test, so it is zeroed to start each test's prompt
        // count afresh.
        MainActivity.showLimit = 0;
    }

    /** From the main screen: filter, category and (the first time) the own gender, as a user taps them. */
    private static Vote openVote(int filter, int category, int gender) {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        tap(main, filter);
        tap(main, category);
        tap(main, gender);
        Vote vote = next(main, Vote.class);
        // Returns once the UP/DOWN panel is shown, so the first person's name can be read at once.
        waitUntil(() -> shown(vote, R.id.linearLayoutUpOrDown));
        return vote;
    }

    private static SharedPreferences preferences(Vote vote) {
        return vote.getSharedPreferences("Preferences", 0);
    }

    /**
     * After UP and next person, 600 ms of real and looper time lets the vote's request and the
     * switch to the next person finish.
     */
    private static void voteAndGoOn(Vote vote) {
        tap(vote, R.id.buttonUp);
        tap(vote, R.id.buttonNextPerson);
        idle(600);
    }

    private static String percent(int up, int down) {
        // Integer division truncates: 2 UP and 1 DOWN give 200/3, so "66%". No votes give "0%"
        // instead of dividing by zero.
        return (up + down > 0 ? up * 100 / (up + down) : 0) + "%";
    }

    /** The first person of the queue the backend gives for the filter and category, and the next two images. */
    @Test
    public void showsTheFirstPersonOfTheQueueForTheFilterAndCategory() {
        Vote vote = openVote(R.id.buttonShowWomen, R.id.buttonShowAll, R.id.buttonSelectGenderWomen);
        // Asks the backend with the same filter, type and empty voted list, and the screen's first
        // name must match the first person of that reply.
        JSONObject queue = ask("a_get_multiple_people", "user_id", preferences(vote).getString("u", ""),
                "show_men_women_both", "women", "show_type", "all", "voted_people", "", "number", 4);
        assertEquals(queue.optJSONArray("people").optJSONObject(0).optString("name"), text(vote, R.id.textViewNameUpOrDown));
        assertEquals("Ava Stone", text(vote, R.id.textViewNameUpOrDown));
        assertFalse(shown(vote, R.id.linearLayoutLoading));
        // The current, next and next-after-next images must all get a picture.
        waitUntil(() -> ((ImageView) vote.findViewById(R.id.imageViewUpOrDownNextNext)).getDrawable() != null
                && ((ImageView) vote.findViewById(R.id.imageViewUpOrDownNext)).getDrawable() != null
                && ((ImageView) vote.findViewById(R.id.imageViewUpOrDown)).getDrawable() != null);
    }

    /** UP moves the counts at once, shows the percentages, sends the vote and keeps the voted list. */
    @Test
    public void voteUpShowsTheResultsSendsTheVoteAndIsNotOfferedAgain() throws Exception {
        Vote vote = openVote(R.id.buttonShowMen, R.id.buttonShowCelebrities, R.id.buttonSelectGenderMen);
        assertEquals("Liam Hart", text(vote, R.id.textViewNameUpOrDown));
        JSONObject before = ask("a_get_person_by_number", "user_id", "", "person_number", "1002");
        // The screen adds this UP to the backend's earlier totals before the backend stores it.
        // Because the voter's own gender is men, only the men counts gain one.
        int up = before.getInt("up_total") + 1, down = before.getInt("down_total");
        int upMen = before.getInt("up_men") + 1, downMen = before.getInt("down_men");

        tap(vote, R.id.buttonUp);
        assertTrue(shown(vote, R.id.linearLayoutUpOrDownResult));
        assertFalse(shown(vote, R.id.linearLayoutUpOrDown));
        assertEquals("(1002)", text(vote, R.id.textViewPersonNumberUpOrDownResult));
        assertEquals((up + down) + " Votes", text(vote, R.id.textViewTotalVotes));
        assertEquals(percent(up, down), text(vote, R.id.textViewResultUpProgressBar));
        assertEquals(percent(upMen, downMen), text(vote, R.id.textViewResultUpMenProgressBar));
        // The women and other bars keep the backend's figures, as this voter is neither.
        assertEquals(percent(before.getInt("up_women"), before.getInt("down_women")), text(vote, R.id.textViewResultUpWomenProgressBar));
        assertEquals(percent(before.getInt("up_other"), before.getInt("down_other")), text(vote, R.id.textViewResultUpOtherProgressBar));
        assertEquals((upMen + downMen) + "\nMen", text(vote, R.id.textViewTotalVotesMen));

        // Waits until the backend has stored the vote.
        waitUntil(() -> askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1002") == up);
        String kept = preferences(vote).getString("vp", "");
        // The voted list is not stored as plain text, yet it decrypts with AESCrypt to this
        // person's id, 2.
        assertNotEquals("2", kept);
        assertEquals("2", AESCrypt.decrypt("v", kept));

        // A fresh main screen with the same filter needs no gender tap, and the person already
        // voted on is skipped.
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, R.id.buttonShowMen);
        tap(main, R.id.buttonShowCelebrities);
        Vote again = next(main, Vote.class);
        waitUntil(() -> shown(again, R.id.linearLayoutUpOrDown));
        assertEquals("Adam Frost", text(again, R.id.textViewNameUpOrDown));
    }

    /** A vote that has not gone yet when next person is tapped still counts for the person voted on. */
    @Test
    public void aVoteSentAfterNextPersonCountsForThePersonVotedOn() {
        Vote vote = openVote(R.id.buttonShowBoth, R.id.buttonShowAll, R.id.buttonSelectGenderMen);
        assertEquals("Ava Stone", text(vote, R.id.textViewNameUpOrDown));
        int ava = askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1001");
        int liam = askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1002");
        // Both taps happen before the vote's task runs, so the vote is sent only after the screen
        // has moved to the next person.
        beforeTheTasksRun(() -> {
            tap(vote, R.id.buttonUp);
            tap(vote, R.id.buttonNextPerson);
        });
        // Waits for either total to rise, then requires that only the first person gained the
        // vote.
        waitUntil(() -> askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1001")
                + askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1002") > ava + liam);
        assertEquals(ava + 1, askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1001"));
        assertEquals(liam, askInt("up_total", "a_get_person_by_number", "user_id", "", "person_number", "1002"));
    }

    /** Next person shifts the queue; when it runs dry the loading panel comes back. */
    @Test
    public void nextPersonShiftsTheQueueUntilItRunsDry() {
        // This filter's queue holds two people, so after two votes the loading panel returns in
        // place of both vote panels.
        Vote vote = openVote(R.id.buttonShowMen, R.id.buttonShowAthletes, R.id.buttonSelectGenderMen);
        assertEquals("Ethan Cole", text(vote, R.id.textViewNameUpOrDown));
        voteAndGoOn(vote);
        assertTrue(shown(vote, R.id.linearLayoutUpOrDown));
        assertEquals("Lucas Gray", text(vote, R.id.textViewNameUpOrDown));
        voteAndGoOn(vote);
        assertTrue(shown(vote, R.id.linearLayoutLoading));
        assertFalse(shown(vote, R.id.linearLayoutUpOrDown));
        assertFalse(shown(vote, R.id.linearLayoutUpOrDownResult));
    }

    /** After showRateEvery votes the star dialog asks; Rate needs a star, five stars open the store. */
    @Test
    public void ratePromptAfterShowRateEveryVotes() {
        Vote vote = openVote(R.id.buttonShowBoth, R.id.buttonShowAll, R.id.buttonSelectGenderWomen);
        // showRateEvery minus one votes pass without a dialog, and the next UP brings it.
        for (int i = 1; i < MainActivity.showRateEvery; i++) {
            voteAndGoOn(vote);
        }
        assertNull(ShadowDialog.getLatestDialog());
        tap(vote, R.id.buttonUp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonRate).performClick();
        // Rate without a star only gives a toast and keeps the dialog open.
        assertEquals("Please select number of stars.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.imageButtonStar5).performClick();
        dialog.findViewById(R.id.buttonRate).performClick();
        assertFalse(dialog.isShowing());
        // Five stars and Rate set "r" to 1, close the dialog and open the app's store page.
        assertEquals(1, preferences(vote).getInt("r", 0));
        assertEquals("market://details?id=net.belrivan.belrivan", shadowOf(vote).getNextStartedActivity().getDataString());
    }

    /** Share sends the person's name, number and counts through a chooser. */
    @Test
    public void shareSendsThePersonThroughAChooser() throws Exception {
        Vote vote = openVote(R.id.buttonShowBoth, R.id.buttonShowYouTubers, R.id.buttonSelectGenderOther);
        JSONObject before = ask("a_get_person_by_number", "user_id", "", "person_number", "1003");
        // The DOWN vote is counted in the shared text before the backend has it, hence down_total
        // plus one.
        tap(vote, R.id.buttonDown);
        Intent chooser = opened(vote, R.id.imageButtonShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out Mia Brooks (1003) in World Number 1. " + before.getInt("up_total") + " voted UP and "
                + (before.getInt("down_total") + 1) + " voted DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The queue refills as it shifts, in the backend's order, without running dry. */
    @Test
    public void queueRefillsAsItShifts() throws Exception {
        Vote vote = openVote(R.id.buttonShowBoth, R.id.buttonShowAll, R.id.buttonSelectGenderMen);
        // Seven people in a row without the loading panel show that the queue was refilled before
        // it ran out.
        String[] order = {"Ava Stone", "Liam Hart", "Mia Brooks", "Noah Reed", "Zoe Lane", "Ethan Cole", "Ivy Fox"};
        for (String name : order) {
            assertEquals(name, text(vote, R.id.textViewNameUpOrDown));
            assertFalse(shown(vote, R.id.linearLayoutLoading));
            voteAndGoOn(vote);
        }
        // The voted list holds the ids 1 to 7 in voting order, separated by commas.
        assertEquals("1,2,3,4,5,6,7", AESCrypt.decrypt("v", preferences(vote).getString("vp", "")));
    }

    /** Prompts come every showRateEvery votes, every showRateSiteEvery-th as the inline panel; Later keeps them, No ends them. */
    @Test
    public void ratePromptCounterAndStatuses() {
        // A prompt comes every 2 votes, and every 2nd prompt is the inline panel.
        MainActivity.showRateEvery = 2;
        MainActivity.showRateSiteEvery = 2;
        MainActivity.showRateSwitch = 0;
        Intent intent = new Intent().putExtra("showMenWomenBoth", "both").putExtra("showType", "all");
        // Vote is started directly with the filter and type extras instead of through the main
        // screen's taps.
        Vote vote = start(Vote.class, intent);
        waitUntil(() -> shown(vote, R.id.linearLayoutUpOrDown));

        voteAndGoOn(vote);
        tap(vote, R.id.buttonUp);
        // The 2nd vote brings the plain dialog; Later sets "r" to 3 and "spc" to 0.
        Dialog plain = ShadowDialog.getLatestDialog();
        assertNotNull(plain.findViewById(R.id.textViewText));
        plain.findViewById(R.id.buttonLater).performClick();
        assertEquals(3, preferences(vote).getInt("r", 0));
        assertEquals(0, preferences(vote).getInt("spc", -1));

        tap(vote, R.id.buttonNextPerson);
        idle(600);
        voteAndGoOn(vote);
        tap(vote, R.id.buttonUp);
        // The 4th vote brings the inline panel in place of the results, with the text from
        // rateSiteMessage.
        assertTrue(shown(vote, R.id.linearLayoutUpOrDownResultRTS));
        assertFalse(shown(vote, R.id.linearLayoutUpOrDownResult));
        assertEquals(MainActivity.rateSiteMessage, text(vote, R.id.textViewRTS));
        tap(vote, R.id.buttonNextPersonRTS);
        idle(600);
        assertFalse(shown(vote, R.id.linearLayoutUpOrDownResultRTS));

        voteAndGoOn(vote);
        tap(vote, R.id.buttonUp);
        // The 6th vote brings a new dialog, and No sets "r" to 2.
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(plain, again);
        again.findViewById(R.id.buttonNo).performClick();
        assertEquals(2, preferences(vote).getInt("r", 0));

        tap(vote, R.id.buttonNextPerson);
        idle(600);
        voteAndGoOn(vote);
        tap(vote, R.id.buttonUp);
        // After No, the 8th vote opens no new dialog and shows the normal results.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertTrue(shown(vote, R.id.linearLayoutUpOrDownResult));
    }
}
