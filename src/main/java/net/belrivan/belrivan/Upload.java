/*
 * Screen that sends a person entry to the backend. The user picks an image through the system
 * picker, and onActivityResult decodes it into image; the user also types a name and picks a
 * gender. The upload button checks all three plus connectivity before running UploadTask.
 * UploadTask reads those activity fields on its background thread, posts them as one JSON body and
 * moves to Profile on a result of 1. A shuffled gradient slideshow runs on the top bar from
 * onCreate until onDestroy stops it, and a user id is kept in the "Preferences" file under "u".
 */
package net.belrivan.belrivan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload extends Activity {

    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * These fields are set on the UI thread and read by UploadTask.doInBackground. gender stays
     * empty until a gender button is tapped, and an empty gender blocks the upload.
     */
    private String userId = "";
    private String gender = "";
    private String name = "";
    /**
     * Set only by a successfully decoded pick; null means no image has been chosen yet.
     */
    private Bitmap image;
    private Typeface typeface;

    private ImageView imageViewUpload;
    private Button buttonMen;
    private Button buttonWomen;
    private BackgroundSlideshow gradientCycler;

    /**
     * Counts any active network the system reports as available; it makes no request of its own.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Opens screen with a fade and finishes this activity, so this screen is not left under the
     * new one. Top is always given users "0", which the bar tests check from every screen.
     */
    private void openScreen(Class<?> screen) {
        Intent i = new Intent(getApplicationContext(), screen);
        if (screen == Top.class) {
            i.putExtra("users", "0");
        }
        startActivity(i);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    private void setNavigation(final ImageButton button, final Class<?> screen) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                button.startAnimation(animationFadeIn);
                // A null target is Back or Home: finishing returns to whatever screen lies
                // beneath.
                if (screen == null) {
                    finish();
                } else {
                    openScreen(screen);
                }
            }
        });
    }

    private void selectGender(String selectedGender) {
        gender = selectedGender;
        // Green marks the chosen button and grey the other, so after any tap exactly one of the
        // two is highlighted.
        buttonMen.setTextColor(Color.parseColor(gender.equals("men") ? "#2E7D32" : "#303030"));
        buttonWomen.setTextColor(Color.parseColor(gender.equals("women") ? "#2E7D32" : "#303030"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        View linearLayoutTop = findViewById(R.id.linearLayoutTop);
        final int[] gradientResources = new int[] {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        Random rnd = new Random();
        // Fisher–Yates shuffle: for i from 3 down to 1 it swaps slot i with a random slot from 0
        // to i. Each order of the four gradients gets the same chance.
        for (int i = gradientResources.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // An XOR swap of a slot with itself would zero it, hence the index != i check.
            if (index != i) {
                gradientResources[index] ^= gradientResources[i];
                gradientResources[i] ^= gradientResources[index];
                gradientResources[index] ^= gradientResources[i];
            }
        }
        gradientCycler = new BackgroundSlideshow(linearLayoutTop, gradientResources);
        gradientCycler.start();

        // The user id is made once, as a random UUID of 36 characters, and reused on later visits.
        // apply() writes it in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("u", "");
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("u", userId);
            editor.apply();
        }

        TextView textViewTop = (TextView) findViewById(R.id.textViewTop);
        final EditText editTextName = (EditText) findViewById(R.id.editTextName);
        final Button buttonUpload = (Button) findViewById(R.id.buttonUpload);
        imageViewUpload = (ImageView) findViewById(R.id.imageViewUpload);
        buttonMen = (Button) findViewById(R.id.buttonMen);
        buttonWomen = (Button) findViewById(R.id.buttonWomen);

        // Loaded once here and reused by UploadTask for its dialog text.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        textViewTop.setTypeface(typeface);
        editTextName.setTypeface(typeface);
        buttonMen.setTypeface(typeface);
        buttonWomen.setTypeface(typeface);
        buttonUpload.setTypeface(typeface);

        // Back and Home only finish. The Upload button opens a fresh copy of this screen and
        // finishes this one.
        setNavigation((ImageButton) findViewById(R.id.imageButtonBack), null);
        setNavigation((ImageButton) findViewById(R.id.imageButtonHome), null);
        setNavigation((ImageButton) findViewById(R.id.imageButtonTop), Top.class);
        setNavigation((ImageButton) findViewById(R.id.imageButtonUpload), Upload.class);
        setNavigation((ImageButton) findViewById(R.id.imageButtonSearch), Person.class);
        setNavigation((ImageButton) findViewById(R.id.imageButtonProfile), Profile.class);

        imageViewUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts any image type the system picker offers; the choice comes back to
                // onActivityResult under PICK_IMAGE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });

        buttonMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender("men");
            }
        });

        buttonWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender("women");
            }
        });

        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonUpload.startAnimation(animationFadeIn);

                // Trimmed so that a name made only of spaces counts as missing.
                name = editTextName.getText().toString().trim();

                // Checks run in a fixed order and only the first failing one is reported: image,
                // then name, then gender, then network.
                if (image == null) {
                    Toast.makeText(getApplicationContext(), "Select image.", Toast.LENGTH_SHORT).show();
                } else if (name.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Enter name.", Toast.LENGTH_SHORT).show();
                } else if (gender.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Select gender.", Toast.LENGTH_SHORT).show();
                } else if (isNetworkAvailable()) {
                    // Each tap that passes the checks starts a new task. Its non-cancelable dialog
                    // covers the screen while it runs.
                    new UploadTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results for this request that carry a content URI; a cancelled pick is
        // ignored without a message.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                // decodeStream gives null for content it cannot decode as an image. That case and
                // a failed open both fall through to the error toast, and any earlier image stays
                // in place.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (bitmap != null) {
                    image = bitmap;
                    imageViewUpload.setImageBitmap(image);
                    // Returning here skips the error toast below.
                    return;
                }
            } catch (IOException | SecurityException e) {
            }
            Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the slideshow so its handler no longer posts slides to this screen's view.
        gradientCycler.stop();
    }

    /**
     * Runs the upload off the UI thread. The int field result holds the outcome: it is 0 by
     * default and set only from a parsed reply, so any network or JSON failure ends as "Error.".
     */
    class UploadTask extends AsyncTask<String, Void, String> {

        int result = 0;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(Upload.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Called after show() so this layout replaces the one the dialog installs when it is
            // first shown.
            progressDialog.setContentView(R.layout.dialog_upload);

            TextView textViewProgressDialog = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgressDialog.setTypeface(typeface);
            textViewProgressDialog.setText("Uploading...");
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Encodes the whole bitmap in memory as a JPEG at quality 90.
                image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

                JSONObject newJsonObject = new JSONObject();
                newJsonObject.accumulate("user_id", userId);
                newJsonObject.accumulate("name", name);
                newJsonObject.accumulate("gender", gender);
                // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the
                // JSON string.
                newJsonObject.accumulate("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));

                String postString = newJsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_upload_person.php");
                httpPost.setEntity(new StringEntity(postString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                // Blocks this background thread until the reply arrives.
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                // Lines are joined without their line breaks; whitespace between JSON tokens
                // carries no meaning.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                // This local String shadows the int field, hence this.result below.
                String result = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                inputStream.close();

                JSONObject jsonObject = new JSONObject(result);
                // getInt throws JSONException when result is missing or not a number, which leaves
                // the field at 0.
                this.result = jsonObject.getInt("result");
            } catch (JSONException | IOException e) {
            }
            // The return value goes unused; onPostExecute reads the result field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            // Runs on the UI thread after doInBackground and dismisses the dialog whatever the
            // outcome.
            progressDialog.dismiss();

            if (result == 1) {
                Toast.makeText(getApplicationContext(), "Uploaded.", Toast.LENGTH_SHORT).show();
                // Success opens Profile, which also finishes this screen.
                openScreen(Profile.class);
            } else {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
