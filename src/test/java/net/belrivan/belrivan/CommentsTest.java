/*
 * Robolectric tests for the Comments screen against the running backend: paging as the list
 * scrolls, and adding, voting on and deleting comments. Screens' start, next, tap and waitUntil
 * drive the screens and wait on their background tasks. ask calls backend actions directly to seed
 * comments, and votesOf reads page 0 back to check what was stored. Comments are listed newest
 * first, so a comment just added is row 0. beforeTheTasksRun groups taps made before any queued
 * task runs, to test quick repeated taps.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Expected arrow tints, compared with an arrow's color filter: green for an up vote, red for a
     * down vote, grey for the arrow not chosen.
     */
    private static final PorterDuffColorFilter GREEN = new PorterDuffColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN);
    private static final PorterDuffColorFilter GREY = new PorterDuffColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
    private static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

    /** The user as the main screen knows it (its username), then the comments of a person as Vote or Person opens them. */
    private static Comments openComments(String personId, String selectedOption) {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        Comments comments = start(Comments.class, new Intent().putExtra("personId", personId).putExtra("selectedOption", selectedOption));
        // Waiting for the loading panel to hide covers both outcomes: a filled list or the
        // no-comments panel.
        waitUntil(() -> !shown(comments, R.id.linearLayoutLoading));
        return comments;
    }

    private static ListView list(Comments comments) {
        return comments.getListView();
    }

    private static String userId(Comments comments) {
        // Mode 0 is MODE_PRIVATE. This reads the same "u" user id the screens store.
        return comments.getSharedPreferences("Preferences", 0).getString("u", "");
    }

    /** From a voted person, page 0 then more pages as the list is scrolled to its end. */
    @Test
    public void commentsLoadPageByPageAsTheListScrolls() {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        // Path to a Vote screen: the women filter, the celebrities category, then the own gender.
        tap(main, R.id.buttonShowWomen);
        tap(main, R.id.buttonShowCelebrities);
        tap(main, R.id.buttonSelectGenderWomen);
        Vote vote = next(main, Vote.class);
        waitUntil(() -> shown(vote, R.id.linearLayoutUpOrDown));
        tap(vote, R.id.buttonDown);
        tap(vote, R.id.imageButtonComments);
        Comments comments = next(vote, Comments.class);
        waitUntil(() -> shown(comments, R.id.linearLayoutListView));

        View first = row(comments, 0);
        assertEquals("Well known", rowText(first, R.id.textViewComment));
        assertEquals("Boris", rowText(first, R.id.textViewUsername));
        // The first comment belongs to another user, so it has no delete link. It carries a
        // selected-option marker and the neutral vote colour.
        assertEquals(View.GONE, first.findViewById(R.id.textViewDelete).getVisibility());
        assertNotNull(first.findViewById(R.id.viewSelectedOption).getBackground());
        assertEquals(Color.parseColor("#505050"), ((TextView) first.findViewById(R.id.textViewVotes)).getCurrentTextColor());
        // Pages hold 10 comments. Bringing row 9 into view asks for page 1, giving 20 rows; row 19
        // asks for page 2, which adds the last 3 for 23.
        assertEquals(10, list(comments).getAdapter().getCount());
        list(comments).setSelection(9);
        waitUntil(() -> list(comments).getAdapter().getCount() == 20);
        list(comments).setSelection(19);
        waitUntil(() -> list(comments).getAdapter().getCount() == 23);
        assertEquals("Great choice", rowText(row(comments, 22), R.id.textViewComment));
        // Scrolling to the end again asks for one more page. It adds no rows, so the count stays
        // at 23 and, since no rows arrived, no further page is asked for.
        idle(500);
        list(comments).setSelection(22);
        idle(500);
        assertEquals(23, list(comments).getAdapter().getCount());

        // Person 12 has no comments, so the empty panel replaces the list.
        Comments none = openComments("12", "");
        assertTrue(shown(none, R.id.linearLayoutNoComments));
        assertFalse(shown(none, R.id.linearLayoutListView));
    }

    /** An empty comment is refused; a comment is stored under the user's name and shows after the reload, even when send is tapped again before it goes. */
    @Test
    public void addCommentRefusesEmptyTextAndShowsTheNewComment() {
        Comments comments = openComments("7", "up");
        EditText input = comments.findViewById(R.id.editTextComment);
        // Spaces only are trimmed to nothing and refused.
        input.setText("   ");
        tap(comments, R.id.imageButtonSend);
        assertEquals("Enter comment.", ShadowToast.getTextOfLatestToast());

        String text = "First seen " + System.nanoTime();
        input.setText(text);
        // Both taps land before the send task runs. The second finds the field already cleared by
        // the first and gets the refusal toast.
        beforeTheTasksRun(() -> {
            tap(comments, R.id.imageButtonSend);
            tap(comments, R.id.imageButtonSend);
            assertEquals("Enter comment.", ShadowToast.getTextOfLatestToast());
        });
        waitUntil(() -> "Commented.".equals(ShadowToast.getTextOfLatestToast()));
        // After "Commented." the screen starts a fresh Comments and finishes itself. The new
        // comment heads the reloaded list, with the user's name and a delete link.
        Comments reloaded = next(comments, Comments.class);
        assertTrue(comments.isFinishing());
        waitUntil(() -> shown(reloaded, R.id.linearLayoutListView));
        View first = row(reloaded, 0);
        assertEquals(text, rowText(first, R.id.textViewComment));
        assertEquals(MainActivity.username, rowText(first, R.id.textViewUsername));
        assertEquals(View.VISIBLE, first.findViewById(R.id.textViewDelete).getVisibility());
    }

    /** A comment vote tints the arrow, moves the count, is stored once per user and kept for the next visit. */
    @Test
    public void commentVoteTintsCountsAndIsKept() throws Exception {
        // Seeds a comment by another user on person 8, so row 0 starts at 0 votes and this user
        // may vote on it.
        String commentId = ask("a_add_comment", "person_id", "8", "comment", "Vote on me", "user_id", "seed-user-3",
                "selected_option", "down").getString("comment_id");
        Comments comments = openComments("8", "");
        View first = row(comments, 0);
        assertEquals("0", rowText(first, R.id.textViewVotes));
        ImageView up = first.findViewById(R.id.imageViewVoteUp);
        ImageView down = first.findViewById(R.id.imageViewVoteDown);
        // The row updates at once, before the backend has the vote.
        up.performClick();
        assertEquals("+1", rowText(first, R.id.textViewVotes));
        assertEquals(GREEN, up.getColorFilter());
        assertEquals(GREY, down.getColorFilter());
        waitUntil(() -> votesOf("8", commentId) == 1);
        // Votes are kept in preferences under "vce" as encrypted JSON mapping each comment id to
        // its vote, +1 here.
        assertEquals("{\"" + commentId + "\":1}", AESCrypt.decrypt("YOUR_CIPHER_KEY",
                comments.getSharedPreferences("Preferences", 0).getString("vce", "")));

        // A new visit restores the up vote from what was kept.
        Comments again = reopen("8");
        View kept = row(again, 0);
        assertEquals("+1", rowText(kept, R.id.textViewVotes));
        assertEquals(GREEN, ((ImageView) kept.findViewById(R.id.imageViewVoteUp)).getColorFilter());
        // Switching to down makes the row show 0 and turns the down arrow red. The backend keeps
        // one vote per user, so its count moves to -1.
        kept.findViewById(R.id.imageViewVoteDown).performClick();
        assertEquals("0", rowText(kept, R.id.textViewVotes));
        assertEquals(RED, ((ImageView) kept.findViewById(R.id.imageViewVoteDown)).getColorFilter());
        waitUntil(() -> votesOf("8", commentId) == -1);
    }

    /** Two comment votes tapped before the first one's task runs each count for their own comment. */
    @Test
    public void quickVotesOnTwoCommentsEachCountForTheirOwn() {
        // Added in this order so that, newest first, "First" is row 0 and "Second" is row 1.
        String second = ask("a_add_comment", "person_id", "10", "comment", "Second", "user_id", "seed-user-3",
                "selected_option", "up").optString("comment_id");
        String first = ask("a_add_comment", "person_id", "10", "comment", "First", "user_id", "seed-user-3",
                "selected_option", "up").optString("comment_id");
        Comments comments = openComments("10", "");
        // Both votes are tapped before either task runs. Each must reach its own comment id: +1 on
        // First and -1 on Second.
        beforeTheTasksRun(() -> {
            row(comments, 0).findViewById(R.id.imageViewVoteUp).performClick();
            row(comments, 1).findViewById(R.id.imageViewVoteDown).performClick();
        });
        waitUntil(() -> votesOf("10", second) == -1);
        assertEquals(1, votesOf("10", first));
    }

    private static Comments reopen(String personId) {
        Comments again = start(Comments.class, new Intent().putExtra("personId", personId).putExtra("selectedOption", ""));
        waitUntil(() -> shown(again, R.id.linearLayoutListView));
        return again;
    }

    /** The votes of a comment on page 0 as the backend has them; MIN_VALUE when it is not there. */
    private static int votesOf(String personId, String commentId) {
        // Only page 0 is searched, so a comment pushed to a later page also reads as missing.
        JSONArray rows = ask("a_get_comments", "person_id", personId, "page_number", 0).optJSONArray("comments");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("comment_id").equals(commentId)) {
                return rows.optJSONObject(i).optInt("votes");
            }
        }
        // MIN_VALUE stands for absent, which the delete test waits for.
        return Integer.MIN_VALUE;
    }

    /** Own comments are deleted, also two tapped quickly, and the screen reloads; the backend refuses another user's. */
    @Test
    public void deleteOwnCommentButNotAnotherUsers() throws Exception {
        Comments comments = openComments("11", "");
        // Seeds two comments by this test's user. The later one is newest, so it is row 0 and the
        // older one is row 1.
        String older = ask("a_add_comment", "person_id", "11", "comment", "Delete me too", "user_id", userId(comments),
                "selected_option", "").getString("comment_id");
        String text = "Delete me " + System.nanoTime();
        String commentId = ask("a_add_comment", "person_id", "11", "comment", text, "user_id", userId(comments),
                "selected_option", "").getString("comment_id");
        Comments mine = reopen("11");
        View first = row(mine, 0);
        assertEquals(text, rowText(first, R.id.textViewComment));
        // Both deletes are tapped before either task runs, to check that both go through.
        beforeTheTasksRun(() -> {
            first.findViewById(R.id.textViewDelete).performClick();
            row(mine, 1).findViewById(R.id.textViewDelete).performClick();
        });
        // Waits until the older comment is gone from the backend, then for the toast, then for the
        // screen to reload itself.
        waitUntil(() -> votesOf("11", older) == Integer.MIN_VALUE);
        waitUntil(() -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
        next(mine, Comments.class);
        assertEquals(Integer.MIN_VALUE, votesOf("11", commentId));

        String other = ask("a_add_comment", "person_id", "11", "comment", "Not yours", "user_id", "seed-user-1",
                "selected_option", "").getString("comment_id");
        Comments theirs = reopen("11");
        View row = row(theirs, 0);
        // The link is hidden for another user's comment, but performClick still runs its listener.
        // The request is sent, the backend answers with an error and the comment stays.
        assertEquals(View.GONE, row.findViewById(R.id.textViewDelete).getVisibility());
        row.findViewById(R.id.textViewDelete).performClick();
        waitUntil(() -> "Error.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(Integer.MIN_VALUE, votesOf("11", other));
    }
}
