/*
 * Shows the device user's profile screen: a shuffled gradient slideshow, a banner ad, a dot-style
 * loading indicator and a list of the people this user uploaded, fetched from a JSON endpoint.
 * onCreate wires up the views and navigation, then starts LoadPeopleTask, whose result fills the
 * header stats and feeds PersonAdapter. Every request is identified by userId, a UUID kept in
 * shared preferences and created on first launch. Row buttons start DeletePersonTask, which on
 * success relaunches this activity to reload the list. ChangeUsernameDialog validates input into
 * the shared newUsername field before ChangeUsernameTask sends it, and MainActivity.username is
 * read and written as a shared static by both the load and rename paths.
 */
package net.belrivan.belrivan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends ListActivity {

    /**
     * Filled in onCreate before any task runs; all three background tasks read it on their worker
     * thread to build the request body.
     */
    private String userId = "";
    /**
     * Null until the first successful load; LoadPeopleTask.updateUi creates it once and appends to
     * it on any later load.
     */
    private PersonAdapter personAdapter;
    /**
     * Loaded once in onCreate and reused by adapter rows and the delete progress dialog, so it
     * must be set before either can appear.
     */
    private Typeface typeface;
    /**
     * Phase of the loading-dot animation, cycling 0 to 4; only the runnable posted on handler
     * touches it, so it stays on the main thread.
     */
    private int loadingStep = 0;
    private final Handler handler = new Handler();

    private TextView usernameView;
    private TextView rankView;
    private TextView votesView;
    private TextView votesUpDownView;
    /**
     * Started in onCreate and stopped in onDestroy.
     */
    private BackgroundSlideshow gradientCycler;
    /**
     * Written by the dialog's submit handler just before ChangeUsernameTask runs, then read by
     * that task both when sending and, on success, when updating the header, so it must not change
     * between submit and the task's completion.
     */
    private String newUsername = "";
    private AdView adView;

    /**
     * Returns true whenever the system reports any active network, without checking its connection
     * state; callers use it only to choose between starting a task and showing a toast.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Banner ad initialization.
        // Begin
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // End

        // Top linearLayout background slideshow initialization.
        // Begin
        View linearLayoutTop = findViewById(R.id.linearLayoutTop);
        // Resource ids shuffled in place before being handed to BackgroundSlideshow, so each visit
        // starts the cycle in a different order.
        final int[] gradientResources = new int[] {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

        // Step 1: Randomize gradients.
        Random rnd = new Random();
        // Fisher-Yates shuffle from the last slot down: slot i swaps with a random index in 0..i,
        // giving every order of the four gradients an equal chance. For example, with i = 3 and
        // index 1, entries 1 and 3 trade places, then i = 2 picks from 0..2.
        for (int i = gradientResources.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // The XOR swap needs two distinct slots: with index == i the first step would set the
            // entry to zero and lose the resource id, hence this guard.
            if (index != i)
            {
                gradientResources[index] ^= gradientResources[i];
                gradientResources[i] ^= gradientResources[index];
                gradientResources[index] ^= gradientResources[i];
            }
        }
        // Step 2: Initialize custom object BackgroundSlideshow.
        gradientCycler = new BackgroundSlideshow(linearLayoutTop, gradientResources);
        // Step 3: Run the slideshow.
        gradientCycler.start();
        // End

        // Written UUID userId as a user ID.
        // Begin
        SharedPreferences sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // The empty default marks a first launch; the generated UUID is then stored under the same
        // key so later visits send the same user_id.
        userId = sharedPreferences.getString("u", "");
        if (userId.equalsIgnoreCase(""))
        {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("u", userId);
            // apply writes asynchronously; userId is already set in memory, so the tasks below
            // don't depend on the write finishing.
            editor.apply();
        }
        // End

        final ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton imageButtonEdit = (ImageButton) findViewById(R.id.imageButtonEdit);
        final ImageButton imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
        final ImageButton imageButtonTop = (ImageButton) findViewById(R.id.imageButtonTop);
        final ImageButton imageButtonUpload = (ImageButton) findViewById(R.id.imageButtonUpload);
        final ImageButton imageButtonProfile = (ImageButton) findViewById(R.id.imageButtonProfile);
        final ImageButton imageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);

        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        final TextView statisticsTextView = (TextView) findViewById(R.id.textViewStatistics);
        TextView textViewTop = (TextView) findViewById(R.id.textViewTop);

        usernameView = (TextView) findViewById(R.id.textViewUsername);
        rankView = (TextView) findViewById(R.id.textViewRank);
        votesView = (TextView) findViewById(R.id.textViewVotes);
        votesUpDownView = (TextView) findViewById(R.id.textViewVotesUpDown);

        TextView noUploadedImagesView = (TextView) findViewById(R.id.textViewNoUploadedImages);

        // Created once here rather than per row; ChangeUsernameDialog loads its own copy.
        typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        loading1.setTypeface(typeface);
        loading2.setTypeface(typeface);
        loading3.setTypeface(typeface);
        loading4.setTypeface(typeface);
        noUploadedImagesView.setTypeface(typeface);
        usernameView.setTypeface(typeface);
        rankView.setTypeface(typeface);
        votesView.setTypeface(typeface);
        votesUpDownView.setTypeface(typeface);
        statisticsTextView.setTypeface(typeface);
        textViewTop.setTypeface(typeface);
        // Shows the cached name at once; LoadPeopleTask later overwrites it with the server's
        // value.
        usernameView.setText(MainActivity.username);

        // Self-reposting timer: every 400 ms, step 0 clears all four dots and steps 1 to 4 each
        // add one more, so a full cycle of empty plus four dots takes 2 seconds. It keeps running
        // after the list appears and is removed only in onDestroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingStep == 0)
                {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                }
                else if (loadingStep == 1)
                {
                    loading1.setText("\u2022");
                }
                else if (loadingStep == 2)
                {
                    loading2.setText("\u2022");
                }
                else if (loadingStep == 3)
                {
                    loading3.setText("\u2022");
                }
                else if (loadingStep == 4)
                {
                    loading4.setText("\u2022");
                }

                // Wraps from 4 back to 0, so step 4 shows all four dots for one tick before the
                // next tick clears them.
                loadingStep++;
                if (loadingStep > 4)
                {
                    loadingStep = 0;
                }
                // Reposts the same runnable; this is what keeps the animation going.
                handler.postDelayed(this, 400);
            }
        }, 400);

        // Back and Home both only close this screen; the fade starts but the activity finishes at
        // once.
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonBack.startAnimation(animationFadeIn);

                finish();
            }
        });

        imageButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonHome.startAnimation(animationFadeIn);

                finish();
            }
        });

        imageButtonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonTop.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Top.class);
                // The "users" extra is passed as a string; this button sends "0", while the rank
                // and vote views below send "1".
                i.putExtra("users", "0");
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        imageButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonUpload.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Upload.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonSearch.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Person.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        imageButtonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonProfile.startAnimation(animationFadeIn);

                // Opens a fresh Profile and finishes this one, which reloads the list through a
                // new LoadPeopleTask.
                Intent i = new Intent(getApplicationContext(), Profile.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        statisticsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                statisticsTextView.startAnimation(animationFadeIn);

                // Unlike the bottom buttons, this does not finish, so returning from Statistics
                // comes back to this profile.
                Intent i = new Intent(getApplicationContext(), Statistics.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonEdit.startAnimation(animationFadeIn);

                // The dialog writes newUsername and starts ChangeUsernameTask itself; nothing here
                // waits for it.
                new ChangeUsernameDialog(Profile.this).show();
            }
        });

        rankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One Animation instance is shared by all three header views so they fade
                // together.
                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                rankView.startAnimation(animationFadeIn);
                votesView.startAnimation(animationFadeIn);
                votesUpDownView.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Top.class);
                i.putExtra("users", "1");
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        votesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                rankView.startAnimation(animationFadeIn);
                votesView.startAnimation(animationFadeIn);
                votesUpDownView.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Top.class);
                i.putExtra("users", "1");
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        votesUpDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                rankView.startAnimation(animationFadeIn);
                votesView.startAnimation(animationFadeIn);
                votesUpDownView.startAnimation(animationFadeIn);

                Intent i = new Intent(getApplicationContext(), Top.class);
                i.putExtra("users", "1");
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });



        // The list loads only once per activity instance; without a network the loading dots keep
        // running and no retry is made.
        if (isNetworkAvailable())
        {
            // Must be given a String array: doInBackground casts its Object[] to String[], and the
            // empty String[] becomes that array itself, whereas a bare execute() would pass an
            // Object[] and fail the cast.
            new LoadPeopleTask().execute(new String[0]);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Binds each row map (keys name, urlImage, personNumber, upTotal and downTotal, as built by
     * LoadPeopleTask) to the single_person layout and handles delete, open and share for each row.
     */
    public class PersonAdapter extends BaseAdapter {
        Activity activity;
        /**
         * Holds the same list object passed to the constructor; addPeople appends to it.
         */
        public ArrayList<HashMap<String, String>> people;

        public PersonAdapter(Activity a, ArrayList<HashMap<String, String>> d){
            activity = a;
            people = d;
        }

        /**
         * Appends rather than replaces, creating the list if the constructor got null, then
         * notifies the ListView to rebind.
         */
        public void addPeople(ArrayList<HashMap<String, String>> data){
            if (people == null)
            {
                people = new ArrayList<>();
            }
            people.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount(){ return people.size(); };

        @Override
        public Object getItem(int i){ return people.get(i); }

        /**
         * Every row reports id 0; nothing here uses ids.
         */
        @Override
        public long getItemId(int i){ return 0; }

        @Override
        public View getView(int i, View view, ViewGroup parent){
            PersonViewHolder personViewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // A recycled view already carries its holder in the tag, so inflation and view lookups
            // happen only for new views.
            if (view == null) {
                view = inflater.inflate(R.layout.single_person, null);
                personViewHolder = new PersonViewHolder();
                personViewHolder.nameView = (TextView) view.findViewById(R.id.textViewPersonName);
                personViewHolder.topLabel = (TextView) view.findViewById(R.id.textViewTop);
                personViewHolder.topNumberView = (TextView) view.findViewById(R.id.textViewTopNumber);
                personViewHolder.downLabel = (TextView) view.findViewById(R.id.textViewDown);
                personViewHolder.downNumberView = (TextView) view.findViewById(R.id.textViewDownNumber);
                personViewHolder.personImage = (ImageView) view.findViewById(R.id.imageViewPerson);
                personViewHolder.deleteButton = (ImageView) view.findViewById(R.id.imageViewDelete);
                personViewHolder.playButton = (ImageView) view.findViewById(R.id.imageViewPlay);
                personViewHolder.shareButton = (ImageView) view.findViewById(R.id.imageViewShare);

                view.setTag(personViewHolder);
            }
            else
            {
                //get holder back..much faster than inflate
                personViewHolder = (PersonViewHolder) view.getTag();
            }

            // Copied into a final local so the click listeners below can capture it.
            final PersonViewHolder viewHolder = personViewHolder;

            String urlImage = (people.get(i).get("urlImage"));
            // Loads asynchronously, showing the placeholder until the image arrives.
            Picasso.with(getApplicationContext()).load(urlImage).placeholder(R.drawable.placeholder).into(viewHolder.personImage);

            // Captured as finals so each row's listeners act on the person bound now; listeners
            // are reattached on every bind, so a recycled view never keeps a previous row's
            // personNumber.
            final String name = people.get(i).get("name");
            final String personNumber = people.get(i).get("personNumber");
            final String upTotal = people.get(i).get("upTotal");
            final String downTotal = people.get(i).get("downTotal");

            viewHolder.topNumberView.setText(upTotal);
            viewHolder.downNumberView.setText(downTotal);
            // A name "Sam" with personNumber "42" renders as "Sam (42)".
            viewHolder.nameView.setText(name + " (" + personNumber + ")");

            viewHolder.topLabel.setTypeface(typeface);
            viewHolder.topNumberView.setTypeface(typeface);
            viewHolder.downLabel.setTypeface(typeface);
            viewHolder.downNumberView.setTypeface(typeface);
            viewHolder.nameView.setTypeface(typeface);

            // One animation per bind, shared by the row's three buttons.
            final Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    viewHolder.deleteButton.startAnimation(animationFadeIn);

                    if (isNetworkAvailable())
                    {
                        // personNumber identifies which upload to delete; the task shows a
                        // blocking progress dialog and relaunches this screen on success.
                        new DeletePersonTask(personNumber).execute(new String[0]);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    viewHolder.playButton.startAnimation(animationFadeIn);

                    Intent i = new Intent(getApplicationContext(), Person.class);
                    // Person receives the number as a string extra.
                    i.putExtra("personNumber", personNumber);
                    startActivity(i);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    viewHolder.shareButton.startAnimation(animationFadeIn);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");

                    // Built from the row's captured values, so the shared text matches the row
                    // that was tapped.
                    String shareBody = "Check out " + name + " (" + personNumber + ") in World Number 1. " + upTotal + " voted UP and " + downTotal + " voted DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan";
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    // A chooser lets the user pick any app that accepts plain text.
                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                }
            });

            return view;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class PersonViewHolder{
            TextView nameView;
            TextView topLabel;
            TextView topNumberView;
            TextView downLabel;
            TextView downNumberView;
            ImageView personImage;
            ImageView deleteButton;
            ImageView playButton;
            ImageView shareButton;
        }

    }



    /**
     * Raw AsyncTask: doInBackground and onPostExecute delegate to typed helpers, and results
     * travel in fields rather than in the returned value, which is always null.
     */
    class LoadPeopleTask extends AsyncTask {

        /**
         * Filled on the worker thread and handed to the adapter in updateUi; each task instance
         * owns a new list.
         */
        ArrayList<HashMap<String, String>> people = new ArrayList<>();

        /**
         * Holds the server's result code; -1 marks a network or JSON failure, 1 means people
         * follow, and 0 is shown as no uploads.
         */
        int result = 0;
        int votes = 0;
        String upDownVotes = "";
        String rank = "";

        protected String loadPeopleInBackground(String... args) {
            try
            {
                JSONObject newJsonObject = new JSONObject();
                // accumulate on a fresh object simply sets the key, producing a body with the
                // single field user_id.
                newJsonObject.accumulate("user_id", userId);

                String postString = newJsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_get_uploaded_people.php");
                httpPost.setEntity(new StringEntity(postString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                // Lines are joined without separators; a JSON body parses the same either way.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String result = "";
                String line;
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
                inputStream.close();

                JSONObject jsonObject = new JSONObject(result);
                this.result = jsonObject.getInt("result");
                // Written before the people array is read, so the shared static changes even if
                // parsing fails further on.
                MainActivity.username = jsonObject.getString("username");
                this.votes = jsonObject.getInt("votes");
                this.upDownVotes = jsonObject.getString("up_down_votes");
                this.rank = jsonObject.getString("rank");

                // Only code 1 carries a "people" array; other codes leave the list empty.
                if (this.result == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("people");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject c = jsonArray.getJSONObject(j);
                        final String name = c.getString("name");
                        final String urlImage = c.getString("url_image");
                        final String personNumber = c.getString("person_number");
                        final String upTotal = c.getString("up_total");
                        final String downTotal = c.getString("down_total");

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", name);
                        map.put("urlImage", urlImage);
                        map.put("personNumber", personNumber);
                        map.put("upTotal", upTotal);
                        map.put("downTotal", downTotal);
                        people.add(map);
                    }
                }
            }
            catch (JSONException | IOException e) {
                // Any failure, including a missing key, lands here; fields parsed before the
                // failure keep their values.
                this.result = -1;
            }
            // The return value is unused; updateUi reads the fields instead.
            return null;
        }

        /**
         * Runs on the main thread; the header stats are applied first, whatever the result code.
         */
        protected void updateUi(String res) {
            rankView.setText("#" + rank);
            votesView.setText(votes + " Votes");
            // up_down_votes is rendered as HTML, so the server's markup decides its styling.
            votesUpDownView.setText(Html.fromHtml(upDownVotes));
            usernameView.setText(MainActivity.username);

            if (result == 1 )
            {
                // Creates the adapter on the first load; a later load adds to the existing rows
                // instead of replacing them.
                if (personAdapter == null)
                {
                    personAdapter = new PersonAdapter(Profile.this, people);
                    setListAdapter(personAdapter);
                }
                else
                {
                    personAdapter.addPeople(people);
                }

                // Each guard makes its switch a no-op when already applied; the visibility
                // constants come from View through ListView.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == ListView.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(ListView.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == ListView.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(ListView.VISIBLE);
                }
            }
            else if (result == 0)
            {
                // Code 0 swaps the loading area for the no-uploads message instead of showing the
                // list.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == ListView.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(ListView.GONE);
                }
                if (findViewById(R.id.linearLayoutNoUploadedImages).getVisibility() == ListView.GONE) {
                    findViewById(R.id.linearLayoutNoUploadedImages).setVisibility(ListView.VISIBLE);
                }
            }
            else
            {
                // On -1 or any other code, the loading area stays visible with its dots and only a
                // toast is shown.
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The cast holds because execute was given a String[] in onCreate.
            return loadPeopleInBackground((String[]) args);
        }

        @Override
        protected void onPostExecute(Object res) {
            updateUi((String) res);
        }
    }



    /**
     * Posts user_id and person_number to delete one upload; a non-cancelable progress dialog
     * covers the screen from onPreExecute until onDeleteResult.
     */
    class DeletePersonTask extends AsyncTask {

        /**
         * Stays 0 if the request or parsing throws, so any failure ends in the error toast.
         */
        int result = 0;
        private String personNumber;
        private ProgressDialog progressDialog;

        DeletePersonTask(String personNumber)
        {
            this.personNumber = personNumber;
        }

        protected String deletePersonInBackground(String... args) {
            try
            {
                JSONObject newJsonObject = new JSONObject();
                newJsonObject.accumulate("user_id", userId);
                // The pair identifies the owner and the upload to remove.
                newJsonObject.accumulate("person_number", personNumber);

                String postString = newJsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_delete_uploaded_person.php");
                httpPost.setEntity(new StringEntity(postString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String result = "";
                String line;
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
                inputStream.close();

                JSONObject jsonObject = new JSONObject(result);
                this.result = jsonObject.getInt("result");
            }
            catch (JSONException | IOException e) {

            }
            return null;
        }

        protected void onDeleteResult(String res) {

            // Dismissed before branching, so the dialog closes on both outcomes.
            progressDialog.dismiss();

            if (result == 1)
            {
                // Success restarts Profile so the list is loaded afresh without the deleted entry,
                // rather than removing the row locally.
                Intent i = new Intent(getApplicationContext(), Profile.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return deletePersonInBackground((String[]) args);
        }

        @Override
        protected void onPostExecute(Object res) {
            onDeleteResult((String) res);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created here on the main thread before doInBackground runs, so onDeleteResult always
            // has a dialog to dismiss.
            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Swaps in a custom layout after showing; the text view looked up below belongs to
            // that layout.
            progressDialog.setContentView(R.layout.dialog_upload);

            TextView textViewProgressDialog = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgressDialog.setTypeface(typeface);
            textViewProgressDialog.setText("Please wait...");
        }
    }



    /**
     * Validates a new username on submit; if it passes, stores it in newUsername and starts
     * ChangeUsernameTask, otherwise keeps the dialog open and shows a toast.
     */
    private class ChangeUsernameDialog extends Dialog {

        private EditText usernameInput;
        private Button submitButton;

        private ChangeUsernameDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature must be requested before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_change_username);

            usernameInput = (EditText) findViewById(R.id.editText);
            submitButton = (Button) findViewById(R.id.button);

            TextView dialogTitle = (TextView) findViewById(R.id.textViewText);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            dialogTitle.setTypeface(typeface);
            usernameInput.setTypeface(typeface);
            submitButton.setTypeface(typeface);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stored in the activity field, not a local, because ChangeUsernameTask reads
                    // it later.
                    newUsername = usernameInput.getText().toString();

                    String lineSeparator = System.getProperty("line.separator");

                    boolean userNameHasLineSeparator = newUsername.contains(lineSeparator);
                    // True when any character falls outside ASCII letters, digits and space;
                    // "ab_1" matches because of the underscore.
                    boolean hasInvalidCharacter = newUsername.matches("^.*[^a-zA-Z0-9 ].*$");
                    // Spaces pass the regex, so they are rejected separately here.
                    boolean hasGap = newUsername.contains(" ");

                    // Checks run in order and only the first failure is reported; length must be 3
                    // to 20 inclusive. "ab" fails the length check, "ab cd" the space check and
                    // "ab_cd" the character check. The comparison with the current name ignores
                    // case, so a change of letter case alone is refused.
                    if (newUsername.equalsIgnoreCase(""))
                    {
                        Toast.makeText(getApplicationContext(), "Enter new username.", Toast.LENGTH_SHORT).show();
                    }
                    else if (newUsername.equalsIgnoreCase(MainActivity.username))
                    {
                        Toast.makeText(getApplicationContext(), "New username is the same as the old username.", Toast.LENGTH_SHORT).show();
                    }
                    else if (newUsername.length() < 3)
                    {
                        Toast.makeText(getApplicationContext(), "Username need to have more than 2 characters.", Toast.LENGTH_SHORT).show();
                    }
                    else if (newUsername.length() > 20)
                    {
                        Toast.makeText(getApplicationContext(), "Username can have a maximum of 20 characters.", Toast.LENGTH_SHORT).show();
                    }
                    else if (hasInvalidCharacter || hasGap || userNameHasLineSeparator)
                    {
                        Toast.makeText(getApplicationContext(), "Username can have only letters and numbers.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {

                        if (isNetworkAvailable())
                        {
                            new ChangeUsernameTask().execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                        }

                        // The dialog closes after any valid submit, whether or not the task
                        // started; invalid input leaves it open for correction.
                        ChangeUsernameDialog.this.dismiss();
                    }
                }
            });
        }
    }



    /**
     * Posts user_id and new_username; on success it updates the static username and the header,
     * otherwise it shows the server's message.
     */
    class ChangeUsernameTask extends AsyncTask {

        int result = 0;
        /**
         * Server-supplied text shown on failure; set to "Error." when the request or parsing
         * throws, while an empty message shows nothing.
         */
        String message = "";

        protected String changeUsernameInBackground(String... args) {
            try
            {
                JSONObject newJsonObject = new JSONObject();
                newJsonObject.accumulate("user_id", userId);
                // Reads newUsername on the worker thread at send time.
                newJsonObject.accumulate("new_username", newUsername);

                String postString = newJsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_change_username.php");
                httpPost.setEntity(new StringEntity(postString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String result = "";
                String line;
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
                inputStream.close();

                JSONObject jsonObject = new JSONObject(result);
                this.result = jsonObject.getInt("result");
                // Read after result, so a reply with result 1 but no message still takes the
                // success path, since result was already stored before the exception.
                this.message = jsonObject.getString("message");
            }
            catch (JSONException | IOException e) {
                this.message = "Error.";
            }
            return null;
        }

        protected void showChangeResult(String res) {
            if (result == 1)
            {
                // Takes the name from newUsername now, which matches what was sent only if no
                // other submit came in between.
                MainActivity.username = newUsername;
                usernameView.setText(newUsername);
                Toast.makeText(getApplicationContext(), "Changed.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (!message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return changeUsernameInBackground((String[]) args);
        }

        @Override
        protected void onPostExecute(Object res) {
            showChangeResult((String) res);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background slideshow and the loading dots started in onCreate.
        gradientCycler.stop();
        // A null token removes every pending callback on this handler, including the dot runnable
        // that would otherwise keep reposting itself.
        handler.removeCallbacksAndMessages(null);
    }
}
