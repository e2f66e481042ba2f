/*
 * Walks the Upload screen from picking an image to the upload, then follows the new person into
 * Profile, Vote's uploaded category and Top's all-time list. pickImage answers the image picker
 * with a real PNG file, so the screen has a picture to send. The second test checks the refusals
 * in the order the screen makes them: image, then name, then gender.
 */
package net.belrivan.belrivan;

import static net.belrivan.belrivan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Taps the image, and answers the picker with a small picture file as a gallery would. */
    private static void pickImage(Upload upload) throws IOException {
        // opened taps the image and returns the intent it started, which must be a get-content
        // request for images.
        Intent pick = opened(upload, R.id.imageViewUpload);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File file = File.createTempFile("picked", ".png");
        // A real 16 by 16 blue PNG is written to a temporary file, so the screen can decode what
        // the picker returns.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file's Uri to the screen as a successful activity result, the way a gallery
        // would answer.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertNotNull(((ImageView) upload.findViewById(R.id.imageViewUpload)).getDrawable());
    }

    /** Pick, name, gender, upload; the person then shows in Profile, in Vote's uploaded category and in Top. */
    @Test
    public void uploadedPersonShowsInProfileVoteAndTop() throws IOException {
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil(() -> shown(main, R.id.textViewInfoTitle));
        tap(main, R.id.imageButtonUpload);
        Upload upload = next(main, Upload.class);
        pickImage(upload);
        // nanoTime modulo 100000 gives a short suffix, so the uploaded name differs between runs
        // and can be searched for later.
        String name = "Pat " + (System.nanoTime() % 100000);
        ((EditText) upload.findViewById(R.id.editTextName)).setText(name);
        tap(upload, R.id.buttonMen);
        tap(upload, R.id.buttonUpload);
        // The latest dialog right after the tap is the upload's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Uploading...", ((TextView) progress.findViewById(R.id.textViewProgressDialog)).getText().toString());
        waitUntil(() -> "Uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());

        // A successful upload starts Profile, and the new person appears first in its list.
        Profile profile = next(upload, Profile.class);
        waitUntil(() -> shown(profile, R.id.linearLayoutListView));
        ListAdapter people = profile.getListView().getAdapter();
        TextView row = people.getView(0, null, profile.getListView()).findViewById(R.id.textViewPersonName);
        assertTrue(row.getText().toString().startsWith(name + " ("));

        // The men filter and the uploaded category are chosen, and then the user's own gender,
        // which starts Vote.
        tap(main, R.id.buttonShowMen);
        tap(main, R.id.buttonShowUploaded);
        tap(main, R.id.buttonSelectGenderWomen);
        Vote vote = next(main, Vote.class);
        // Up to 30 people are voted down and skipped, because the backend's order need not put the
        // new upload first. The name is checked before each round, so the loop stops as soon as it
        // shows.
        for (int i = 0; i < 30 && !name.equals(text(vote, R.id.textViewNameUpOrDown)); i++) {
            waitUntil(() -> shown(vote, R.id.linearLayoutUpOrDown));
            tap(vote, R.id.buttonDown);
            tap(vote, R.id.buttonNextPerson);
        }
        assertEquals(name, text(vote, R.id.textViewNameUpOrDown));

        // Top is started on the uploaded lists and switched to all time, where the upload must be
        // listed.
        Top top = start(Top.class, new Intent().putExtra("users", "0"));
        tap(top, R.id.buttonAllTime);
        waitUntil(() -> shown(top, R.id.linearLayoutListView));
        boolean listed = false;
        for (int i = 0; i < top.getListView().getAdapter().getCount(); i++) {
            TextView person = top.getListView().getAdapter().getView(i, null, top.getListView()).findViewById(R.id.textViewPersonName);
            // The |= keeps a match once found, while every row is still scanned.
            listed |= person.getText().toString().startsWith(name + " (");
        }
        assertTrue(listed);
    }

    /** Upload refuses a missing image, an empty name and a missing gender, each with its own message. */
    @Test
    public void uploadChecks() throws IOException {
        Upload upload = start(Upload.class, new Intent());
        tap(upload, R.id.buttonUpload);
        // With nothing filled in, the image is the first thing asked for; each later step fills
        // the field just refused.
        assertEquals("Select image.", ShadowToast.getTextOfLatestToast());
        pickImage(upload);
        tap(upload, R.id.buttonUpload);
        assertEquals("Enter name.", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.editTextName)).setText("Lee Moss");
        tap(upload, R.id.buttonUpload);
        assertEquals("Select gender.", ShadowToast.getTextOfLatestToast());
        // No progress dialog has opened, because every attempt was refused before uploading.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
