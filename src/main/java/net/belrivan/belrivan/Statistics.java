/*
 * Shows a screen of five title and body text pairs fetched from a server for a per-install user
 * id. onCreate first sets up the ad banner, a shuffled gradient slideshow, the stored or newly
 * made user id, the fonts, a repeating loading-dot animation and the navigation buttons. It then
 * starts StatisticsLoader if a network is present. The loader posts the id as JSON on a worker
 * thread and stores the reply in the activity's fields. On the UI thread, showStatistics copies
 * the non-empty strings into the views and swaps the loading layout for the statistics layout.
 * onDestroy stops the slideshow and the handler's repeating work.
 */
package net.belrivan.belrivan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics extends Activity {
    /**
     * Sent to the server as "user_id"; set once in onCreate before the loader starts, so the
     * worker thread only ever reads a filled value.
     */
    private String userId = "";

    private TextView title1, title2, title3, title4, title5, body1, body2, body3, body4, body5;
    private Typeface lightTypeface, regularTypeface;
    /**
     * Written by the loader on its worker thread and read by showStatistics on the UI thread; the
     * empty default means "nothing to show" for that view.
     */
    private String title1Text = "", title2Text = "", title3Text = "", title4Text = "", title5Text = "", body1Text = "", body2Text = "", body3Text = "", body4Text = "", body5Text = "";
    /**
     * Cycles 0 to 4 inside the handler runnable: step 0 clears all four dots and steps 1 to 4 add
     * one each, so a full cycle at 400 ms per step takes 2000 ms.
     */
    private int loadingStep = 0;
    /**
     * Created with the no-argument constructor while the activity is built, so it runs its posted
     * work on the main thread and may touch views directly.
     */
    private final Handler handler = new Handler();

    private BackgroundSlideshow gradient;

    private AdView adView;

    /**
     * Returns true whenever the system reports any active network object, without looking at that
     * network's connection state.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        View linearLayoutTop = findViewById(R.id.linearLayoutTop);

        // Shuffled in place below and handed to BackgroundSlideshow, so each visit can show the
        // four gradients in a different order.
        int[] gradients = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

        // Fisher-Yates
        int index;
        Random random = new Random();
        // Walks i from 3 down to 1; nextInt(i + 1) picks a slot in 0..i, and that slot is swapped
        // with slot i.
        for (int i = gradients.length - 1; i > 0; i--) {
            index = random.nextInt(i + 1);
            // The guard matters because an XOR swap of a slot with itself zeroes it. For values 5
            // and 3 in distinct slots the three steps give 6, then 5, then 3, leaving the values
            // exchanged.
            if (index != i) {
                gradients[index] ^= gradients[i];
                gradients[i] ^= gradients[index];
                gradients[index] ^= gradients[i];
            }
        }

        gradient = new BackgroundSlideshow (linearLayoutTop, gradients);
        gradient.start();

        // Private preferences file shared with any other screen that reads "Preferences".
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);

        userId = preferences.getString("u", "");

        // A missing "u" comes back as the default, so the first visit makes a random UUID and
        // saves it, and later visits reuse it; apply writes to disk asynchronously.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("u", userId);
            editor.apply();
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton homeButton = (ImageButton) findViewById(R.id.imageButtonHome);
        final ImageButton topButton = (ImageButton) findViewById(R.id.imageButtonTop);
        final ImageButton uploadButton = (ImageButton) findViewById(R.id.imageButtonUpload);
        final ImageButton profileButton = (ImageButton) findViewById(R.id.imageButtonProfile);
        final ImageButton searchButton = (ImageButton) findViewById(R.id.imageButtonSearch);
        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        final TextView statisticsText = (TextView) findViewById(R.id.textViewStatistics);
        title1 = (TextView) findViewById(R.id.textViewT1);
        body1 = (TextView) findViewById(R.id.textViewB1);
        title2 = (TextView) findViewById(R.id.textViewT2);
        body2 = (TextView) findViewById(R.id.textViewB2);
        title3 = (TextView) findViewById(R.id.textViewT3);
        body3 = (TextView) findViewById(R.id.textViewB3);
        title4 = (TextView) findViewById(R.id.textViewT4);
        body4 = (TextView) findViewById(R.id.textViewB4);
        title5 = (TextView) findViewById(R.id.textViewT5);
        body5 = (TextView) findViewById(R.id.textViewB5);

        // Loaded once here and reused for every label below; body and loading text use the light
        // face, titles the regular one.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        loading1.setTypeface(lightTypeface);
        loading2.setTypeface(lightTypeface);
        loading3.setTypeface(lightTypeface);
        loading4.setTypeface(lightTypeface);
        statisticsText.setTypeface(lightTypeface);
        body1.setTypeface(lightTypeface);
        body2.setTypeface(lightTypeface);
        body3.setTypeface(lightTypeface);
        body4.setTypeface(lightTypeface);
        body5.setTypeface(lightTypeface);
        title1.setTypeface(regularTypeface);
        title2.setTypeface(regularTypeface);
        title3.setTypeface(regularTypeface);
        title4.setTypeface(regularTypeface);
        title5.setTypeface(regularTypeface);

        // Add loading animation

       handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only one branch runs per tick, so the dots appear one at a time, left to right,
                // before all are cleared again.
                if (loadingStep == 0) {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                } else if (loadingStep == 1) {
                    loading1.setText("•");
                } else if (loadingStep == 2) {
                    loading2.setText("•");
                } else if (loadingStep == 3) {
                    loading3.setText("•");
                } else if (loadingStep == 4) {
                    loading4.setText("•");
                }

                loadingStep++;

                // Wraps after step 4 so the next tick, at step 0, clears the row.
                if (loadingStep > 4) {
                    loadingStep = 0;
                }

                // Re-posts itself, so the animation runs until onDestroy clears the handler's
                // queue.
                handler.postDelayed(this, 400);
            }
       }, 400);



        // Back and home both only finish this activity, returning to whatever screen lies below it
        // in the task.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(clickAnimation);
                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                homeButton.startAnimation(clickAnimation);
                finish();
            }
        });

        // Opens the Top screen with the "users" extra set to "0"; finish() afterwards keeps this
        // screen out of the back stack.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                topButton.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Top.class);
                intent.putExtra("users", "0");
                startActivity(intent);
                // Called right after startActivity so the fade replaces the default transition for
                // this switch.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Like the other forward buttons, it animates the tapped button, opens the target screen
        // with a fade and closes this one.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                uploadButton.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Upload.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                searchButton.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Person.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                profileButton.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Profile.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Without a network the loader never runs, so the screen keeps its loading dots and only a
        // toast explains why.
        if (isNetworkAvailable()) {
            new StatisticsLoader().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner, non-static task: it writes the enclosing activity's text fields in doInBackground and
     * reads them again in onPostExecute, and AsyncTask runs the latter on the UI thread after the
     * former returns.
     */
    class StatisticsLoader extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 unless the server's "result" is parsed; showStatistics treats only 1 as success.
         */
        int result = 0;

        /**
         * Always returns null; the outcome travels through result and the activity's text fields
         * instead.
         */
        protected String loadStatistics(String... params) {
            try {
                // The body is a one-key object, {"user_id": "<the stored UUID>"}, sent as UTF-8
                // with JSON content headers.
                JSONObject request = new JSONObject();
                request.accumulate("user_id", userId);
                String requestString = request.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://app-backend.example/a_get_statistics.php");
                StringEntity stringEntity = new StringEntity(requestString, HTTP.UTF_8);
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Blocking network call, which is why this runs from doInBackground; the HTTP
                // status is not examined, so any reply body goes straight to parsing.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                // Reads the body as UTF-8 through an 8-character buffer.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, HTTP.UTF_8), 8);

                String json = "";
                String line;

                // Lines are joined without their line breaks, which leaves valid JSON intact
                // because JSON strings cannot hold raw line breaks.
                while ((line = bufferedReader.readLine()) != null) {
                    json += line;
                }

                inputStream.close();

                JSONObject jsonObject = new JSONObject(json);

                // A missing "result" key throws JSONException, so result stays 0 and only "Error."
                // is shown.
                result = jsonObject.getInt("result");

                // Only result 1 fills the text fields. Any other value leaves them empty and the
                // screen stays in its loading state, with "Error." shown.
                if (result == 1) {
                    title1Text = jsonObject.getString("t1");
                    title2Text = jsonObject.getString("t2");
                    title3Text = jsonObject.getString("t3");
                    title4Text = jsonObject.getString("t4");
                    title5Text = jsonObject.getString("t5");
                    body1Text = jsonObject.getString("b1");
                    body2Text = jsonObject.getString("b2");
                    body3Text = jsonObject.getString("b3");
                    body4Text = jsonObject.getString("b4");
                    body5Text = jsonObject.getString("b5");
                }
            } catch (JSONException e) {
                // On a parse or network failure result keeps its initial 0, so showStatistics shows
                // "Error." and the loading dots keep cycling.
                return null;
            } catch (IOException e) {
                return null;
            }

            return null;
        }

        /**
         * The json argument is not used; it reads result and the ten text fields set by
         * loadStatistics.
         */
        protected void showStatistics(String json) {
            if (result == 1) {
                // Each view is updated only when its string is non-empty. For example, if the
                // server sends "t3" as "", textViewT3 keeps the text and visibility it had in the
                // layout; otherwise the text is set and a GONE view is made visible.
                if (!title1Text.equalsIgnoreCase("")) {
                    title1.setText(title1Text);

                    if (findViewById(R.id.textViewT1).getVisibility() == View.GONE)
                        findViewById(R.id.textViewT1).setVisibility(View.VISIBLE);
                }

                if (!title2Text.equalsIgnoreCase("")) {
                    title2.setText(title2Text);

                    if (findViewById(R.id.textViewT2).getVisibility() == View.GONE)
                        findViewById(R.id.textViewT2).setVisibility(View.VISIBLE);
                }

                if (!title3Text.equalsIgnoreCase("")) {
                    title3.setText(title3Text);

                    if (findViewById(R.id.textViewT3).getVisibility() == View.GONE)
                        findViewById(R.id.textViewT3).setVisibility(View.VISIBLE);
                }

                if (!title4Text.equalsIgnoreCase("")) {
                    title4.setText(title4Text);

                    if (findViewById(R.id.textViewT4).getVisibility() == View.GONE)
                        findViewById(R.id.textViewT4).setVisibility(View.VISIBLE);
                }

                if (!title5Text.equalsIgnoreCase("")) {
                    title5.setText(title5Text);

                    if (findViewById(R.id.textViewT5).getVisibility() == View.GONE)
                        findViewById(R.id.textViewT5).setVisibility(View.VISIBLE);
                }

                if (!body1Text.equalsIgnoreCase("")) {
                    body1.setText(body1Text);

                    if (findViewById(R.id.textViewB1).getVisibility() == View.GONE)
                        findViewById(R.id.textViewB1).setVisibility(View.VISIBLE);
                }

                if (!body2Text.equalsIgnoreCase("")) {
                    body2.setText(body2Text);

                    if (findViewById(R.id.textViewB2).getVisibility() == View.GONE)
                        findViewById(R.id.textViewB2).setVisibility(View.VISIBLE);
                }

                if (!body3Text.equalsIgnoreCase("")) {
                    body3.setText(body3Text);

                    if (findViewById(R.id.textViewB3).getVisibility() == View.GONE)
                        findViewById(R.id.textViewB3).setVisibility(View.VISIBLE);
                }

                if (!body4Text.equalsIgnoreCase("")) {
                    body4.setText(body4Text);

                    if (findViewById(R.id.textViewB4).getVisibility() == View.GONE)
                        findViewById(R.id.textViewB4).setVisibility(View.VISIBLE);
                }

                if (!body5Text.equalsIgnoreCase("")) {
                    body5.setText(body5Text);

                    if (findViewById(R.id.textViewB5).getVisibility() == View.GONE)
                        findViewById(R.id.textViewB5).setVisibility(View.VISIBLE);
                }

                // Reached only on success: the loading row is hidden and the statistics block
                // shown, though the dot runnable keeps ticking until onDestroy.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);

                if (findViewById(R.id.linearLayoutStatistics).getVisibility() == View.GONE)
                    findViewById(R.id.linearLayoutStatistics).setVisibility(View.VISIBLE);
            } else {
                // Covers both a non-1 result from the server and the failure paths that leave
                // result at 0.
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return loadStatistics(params);
        }

        @Override
        protected void onPostExecute(String json) {
            showStatistics(json);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background slideshow and the loading dots started in onCreate.
        gradient.stop();
        handler.removeCallbacksAndMessages(null);
    }
}
