/*
 * Shows one of three ranked lists (trending people, all-time people or top users). Each list is
 * fetched by POSTing this install's id as JSON to a server and is drawn through one of two list
 * adapters, while a shuffled gradient slideshow and a four-dot loading animation run behind it.
 * onCreate reads or creates the id, wires the tab and navigation buttons, then starts the first
 * fetch, chosen by the "users" intent extra. Each fetch is stored in listTask while both adapters
 * are null, and its onPostExecute acts only while it is still that field. On a result code of 1 it
 * builds the adapter, hides the loading row and shows the list. The slideshow and the
 * handler-driven dots start in onCreate and are stopped in onDestroy.
 */
package net.belrivan.belrivan;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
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

public class Top extends ListActivity
{
    /**
     * Banner ad; the listener set in onCreate only turns it from GONE to VISIBLE once an ad has
     * loaded, so a layout that starts it GONE shows nothing until then.
     */
    private AdView adView;

    /**
     * Started in onCreate with the shuffled drawable order and stopped in onDestroy, so it runs
     * for the activity's whole life.
     */
    private BackgroundSlideshow gradientAnimator;

    /**
     * Shared by the trending and all-time lists. Each tab tap sets it to null, so the next
     * successful task builds a new adapter and replaces the rows instead of appending to the
     * previous tab's list.
     */
    private PeopleAdapter peopleAdapter;

    /**
     * Adapter for the top-users list. Like peopleAdapter, it is set to null on every tab tap so a
     * fresh result replaces the old rows.
     */
    private UsersAdapter usersAdapter;

    /**
     * The list task started last. Only its result is shown, so a task that a later tab tap
     * overtook neither appends to nor replaces the newer tab's rows.
     */
    private AsyncTask<String, Void, String> listTask;

    /**
     * Loaded once in onCreate and applied by both adapters to every row they bind, so it must be
     * set before any list is shown.
     */
    private Typeface typeface;

    /**
     * Title above the list; the tab handlers and the initial fetch set it to "Top uploaded" or
     * "Top users".
     */
    private TextView headingView;

    /**
     * Per-install id kept in preferences under key "u" and sent as "user_id" in every list request
     * body.
     */
    private String userId = "";

    /**
     * Step of the loading animation, kept in the range 0 to 4 by the runnable in onCreate.
     */
    private int dotIndex = 0;

    /**
     * Created on the thread running onCreate, so the dot runnable it posts touches the loading
     * views on that same UI thread.
     */
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top);

        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The listener is attached right after the request is issued; onAdLoaded is delivered on
        // the UI thread, so the visibility change is safe to make there.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener()
        {
            @Override public void onAdLoaded()
            {
                if (adView.getVisibility() == View.GONE)
                {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

        View linearLayout = findViewById(R.id.linearLayoutTop);

        // Four gradient backgrounds whose order the loop below randomises before the slideshow
        // cycles through them.
        int[] drawableResources =
            new int[] {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

        // Implementing Fisher–Yates shuffle
        Random random = new Random();

        // i runs from the last index down to 1 and j is drawn from 0..i, so with four entries i
        // takes 3, 2, 1 and each permutation is equally likely.
        for (int i = drawableResources.length - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);

            // The XOR swap needs two distinct slots: with j equal to i the first step would
            // compute x ^ x and zero the entry, losing that drawable id.
            if (j != i)
            {
                // Three XORs exchange the values without a temporary; for example a=5, b=3 goes
                // a=6, b=5, a=3.
                drawableResources[j] ^= drawableResources[i];
                drawableResources[i] ^= drawableResources[j];
                drawableResources[j] ^= drawableResources[i];
            }
        }

        gradientAnimator = new BackgroundSlideshow(linearLayout, drawableResources);
        gradientAnimator.start();

        SharedPreferences myPrefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // An empty default marks the first launch on this install, since no id has been stored
        // yet.
        userId = myPrefs.getString("u", "");

        if (userId.equalsIgnoreCase(""))
        {
            // A random UUID gives this install its own id, generated once and reused on later
            // launches.
            userId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = myPrefs.edit();

            editor.putString("u", userId);
            // apply writes in the background; the in-memory userId is already set, so the tasks
            // started below can send it at once.
            editor.apply();
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton homeButton = (ImageButton) findViewById(R.id.imageButtonHome);
        final ImageButton topButton = (ImageButton) findViewById(R.id.imageButtonTop);
        final ImageButton uploadButton = (ImageButton) findViewById(R.id.imageButtonUpload);
        final ImageButton profileButton = (ImageButton) findViewById(R.id.imageButtonProfile);
        final ImageButton searchButton = (ImageButton) findViewById(R.id.imageButtonSearch);

        final TextView loadingView1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingView2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingView3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingView4 = (TextView) findViewById(R.id.textViewLoading4);

        headingView = (TextView) findViewById(R.id.textViewTop);

        Button trendingButton = (Button) findViewById(R.id.buttonTrending);
        Button allTimeButton = (Button) findViewById(R.id.buttonAllTime);
        Button usersButton = (Button) findViewById(R.id.buttonUsers);

        // One font asset shared by the heading, tab buttons, dots and every list row, instead of
        // being created per view.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        loadingView1.setTypeface(typeface);
        loadingView2.setTypeface(typeface);
        loadingView3.setTypeface(typeface);
        loadingView4.setTypeface(typeface);
        headingView.setTypeface(typeface);
        trendingButton.setTypeface(typeface);
        allTimeButton.setTypeface(typeface);
        usersButton.setTypeface(typeface);

        // Drives the loading dots every 400 ms. A full cycle is five ticks, or two seconds: index
        // 0 clears all four views, indexes 1 to 4 each fill one more view with a bullet, then the
        // index wraps to 0.
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                if (dotIndex == 0)
                {
                    loadingView1.setText("");
                    loadingView2.setText("");
                    loadingView3.setText("");
                    loadingView4.setText("");
                }
                else if (dotIndex == 1)
                {
                    loadingView1.setText("\u2022");
                }
                else if (dotIndex == 2)
                {
                    loadingView2.setText("\u2022");
                }
                else if (dotIndex == 3)
                {
                    loadingView3.setText("\u2022");
                }
                else if (dotIndex == 4)
                {
                    loadingView4.setText("\u2022");
                }

                // After index 4 the increment gives 5, which the check below turns back into 0 so
                // the next tick clears the dots.
                dotIndex++;

                if (dotIndex > 4)
                {
                    dotIndex = 0;
                }

                // The runnable re-posts itself, so the animation keeps running until onDestroy
                // removes it.
                handler.postDelayed(this, 400);
            }
        }, 400);

        // Trending tab: shows only its own indicator view, puts the loading row up and hides the
        // list before fetching. Without a network the dots stay visible and only the toast
        // appears.
        trendingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (findViewById(R.id.viewAllTime).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewAllTime).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewTrending).getVisibility() == View.GONE)
                {
                    findViewById(R.id.viewTrending).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.viewUsers).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewUsers).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }

                // Only checks whether a network is reported. A request that still fails ends up as
                // a result code other than 1 and produces the "Error." toast in onPostExecute.
                if (isNetworkAvailable() == true)
                {
                    // Clearing both adapters makes the coming onPostExecute create a new adapter
                    // and call setListAdapter, which drops the rows of whichever tab was shown
                    // before.
                    peopleAdapter = null;
                    usersAdapter = null;

                    headingView.setText("Top uploaded");

                    // Assigning the field at once marks this task as the latest, so an older task
                    // that finishes afterwards sees listTask != this and does nothing.
                    listTask = new TrendingTask().execute();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // All-time tab: the same sequence as the trending tab, with its own indicator view visible
        // and AllTimeTask as the fetch; the heading text is the same "Top uploaded".
        allTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (findViewById(R.id.viewTrending).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewTrending).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewAllTime).getVisibility() == View.GONE)
                {
                    findViewById(R.id.viewAllTime).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.viewUsers).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewUsers).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }

                if (isNetworkAvailable() == true)
                {
                    peopleAdapter = null;
                    usersAdapter = null;

                    headingView.setText("Top uploaded");

                    listTask = new AllTimeTask().execute();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Users tab: the same sequence again, but the rows come from TopUsersTask and are shown
        // through UsersAdapter.
        usersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (findViewById(R.id.viewTrending).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewTrending).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewAllTime).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewAllTime).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewUsers).getVisibility() == View.GONE)
                {
                    findViewById(R.id.viewUsers).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }

                if (isNetworkAvailable() == true)
                {
                    peopleAdapter = null;
                    usersAdapter = null;

                    headingView.setText("Top users");

                    listTask = new TopUsersTask().execute();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Back and home both play the fade on the button and then simply close this activity.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                backButton.startAnimation(animation);

                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                homeButton.startAnimation(animation);

                finish();
            }
        });

        // Restarts this same screen with extra "users" set to "0". That value falls through to the
        // trending branch at the end of onCreate, so the list reloads from the trending tab.
        topButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                topButton.startAnimation(animation);

                Intent intent = new Intent(getApplicationContext(), Top.class);
                intent.putExtra("users", "0");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Upload, search and profile each open their screen with a fade transition and close this
        // one, so returning does not land back here.
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                uploadButton.startAnimation(animation);

                Intent intent = new Intent(getApplicationContext(), Upload.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                searchButton.startAnimation(animation);

                // Person is opened without a "personNumber" extra here, unlike the play button in
                // a list row.
                Intent intent = new Intent(getApplicationContext(), Person.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                profileButton.startAnimation(animation);

                Intent intent = new Intent(getApplicationContext(), Profile.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Extras are null when the activity is started without any, in which case users stays ""
        // and the trending list is loaded.
        Bundle extras = getIntent().getExtras();

        String users = "";

        if (extras != null)
        {
            users = extras.getString("users");
        }

        if (isNetworkAvailable() == true)
        {
            // Only "1", compared ignoring case, selects the users list; any other value loads the
            // trending list.
            if (users.equalsIgnoreCase("1"))
            {
                // This path sets the indicator views but leaves the loading row and list
                // visibility as the layout defines them; onPostExecute swaps them once data
                // arrives.
                if (findViewById(R.id.viewTrending).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewTrending).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewAllTime).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.viewAllTime).setVisibility(View.GONE);
                }

                if (findViewById(R.id.viewUsers).getVisibility() == View.GONE)
                {
                    findViewById(R.id.viewUsers).setVisibility(View.VISIBLE);
                }

                headingView.setText("Top users");

                listTask = new TopUsersTask().execute();
            }
            else
            {
                headingView.setText("Top uploaded");

                listTask = new TrendingTask().execute();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check if the internet connection is available
     *
     * @return true if network connection is available
     */

    private boolean isNetworkAvailable()
    {
        // Reports only whether the system has an active network entry. Its connection state is not
        // examined, so a later request can still fail and end in the error toast.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null;
    }

    /**
     * Trending and all time people adapter
     */

    public class PeopleAdapter extends BaseAdapter
    {
        /**
         * Used only to obtain a layout inflater for new rows.
         */
        Activity activity;

        /**
         * Backing list. It is the same list the task filled, so addItems appends to that list in
         * place.
         */
        public ArrayList<HashMap<String, String>> people;

        public PeopleAdapter(Activity activity, ArrayList<HashMap<String, String>> people)
        {
            this.activity = activity;
            this.people = people;
        }

        /**
         * Creates the list if it is null, appends every item and tells the list view to redraw; an
         * empty items list only triggers a redraw.
         */
        public void addItems(ArrayList<HashMap<String, String>> items)
        {
            if (people == null)
            {
                people = new ArrayList<>();
            }

            people.addAll(items);

            notifyDataSetChanged();
        }

        @Override public int getCount()
        {
            return people.size();
        }

        @Override public Object getItem(int position)
        {
            return people.get(position);
        }

        @Override public long getItemId(int position)
        {
            // Every row reports id 0, so item ids cannot be used to tell rows apart.
            return 0;
        }

        /**
         * Uses the view-holder pattern: a new row is inflated once and its child views cached in
         * the tag, while a recycled row reuses them. Every text and listener is set again on each
         * call, so a recycled row never keeps the previous person's data or click targets.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            PersonViewHolder holder;

            if (convertView == null)
            {
                // A null parent inflates the row without the list's layout parameters; the list
                // view supplies them when it adds the row.
                convertView = inflater.inflate(R.layout.single_top, null);

                holder = new PersonViewHolder();

                holder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);
                holder.topView = (TextView) convertView.findViewById(R.id.textViewTop);
                holder.topNumberView = (TextView) convertView.findViewById(R.id.textViewTopNumber);
                holder.downView = (TextView) convertView.findViewById(R.id.textViewDown);
                holder.downNumberView = (TextView) convertView.findViewById(R.id.textViewDownNumber);
                holder.personNameView = (TextView) convertView.findViewById(R.id.textViewPersonName);

                holder.personImage = (ImageView) convertView.findViewById(R.id.imageViewPerson);
                holder.playImage = (ImageView) convertView.findViewById(R.id.imageViewPlay);
                holder.shareImage = (ImageView) convertView.findViewById(R.id.imageViewShare);

                convertView.setTag(holder);
            }
            else
            {
                holder = (PersonViewHolder) convertView.getTag();
            }

            final String urlImage = people.get(position).get("urlImage");

            // Shows the placeholder until the image arrives; on a recycled row the same ImageView
            // is targeted again, so Picasso replaces the earlier request for that view.
            Picasso.with(getApplicationContext()).load(urlImage).placeholder(R.drawable.placeholder).into(holder.personImage);

            final String personName = people.get(position).get("name");
            final String personNumber = people.get(position).get("personNumber");
            final String number = people.get(position).get("number");
            final String upTotal = people.get(position).get("upTotal");
            final String downTotal = people.get(position).get("downTotal");

            holder.numberView.setText(number);
            holder.topNumberView.setText(upTotal);
            holder.downNumberView.setText(downTotal);
            // For example, name N with person number 7 is shown as "N (7)".
            holder.personNameView.setText(personName + " (" + personNumber + ")");

            holder.numberView.setTypeface(typeface);
            holder.topView.setTypeface(typeface);
            holder.topNumberView.setTypeface(typeface);
            holder.downView.setTypeface(typeface);
            holder.downNumberView.setTypeface(typeface);
            holder.personNameView.setTypeface(typeface);

            // A single fade instance is shared by the play and share buttons of this row.
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

            // Unlike the navigation buttons, this opens Person for the chosen person without
            // finishing, so back returns to this list.
            holder.playImage.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    holder.playImage.startAnimation(animation);

                    Intent intent = new Intent(getApplicationContext(), Person.class);
                    intent.putExtra("personNumber", personNumber);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            // Builds a plain-text message from the row's rank, up total and down total, and lets
            // the user pick the sharing app from a chooser.
            holder.shareImage.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    holder.shareImage.startAnimation(animation);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        personName + " (" + personNumber + ") is at position " + number + " in World Number 1. " + upTotal + " would UP and " + downTotal +
                        " would DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan");
                    startActivity(Intent.createChooser(intent, "Share"));
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class PersonViewHolder
        {
            TextView numberView;
            TextView topView;
            TextView topNumberView;
            TextView downView;
            TextView downNumberView;
            TextView personNameView;

            ImageView personImage;
            ImageView playImage;
            ImageView shareImage;
        }
    }

    /**
     * Get trending people
     */

    class TrendingTask extends AsyncTask<String, Void, String>
    {
        /**
         * Filled on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute, after the task framework has handed the result over.
         */
        ArrayList<HashMap<String, String>> people;

        /**
         * Stays 0 if the request or parsing throws before the server's code is read, which
         * onPostExecute treats as an error.
         */
        int resultCode = 0;

        TrendingTask()
        {
            people = new ArrayList<>();
        }

        /**
         * Get top people members
         */

        @Override protected String doInBackground(String... params)
        {
            try
            {
                // The request body is a single JSON object, {"user_id": <id>}; accumulate on a
                // fresh object acts like a plain put.
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);

                String postData = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();
                // A new client is created for every request; this endpoint serves the trending
                // ranking.
                HttpPost httpPost = new HttpPost("https://toplist.example/a_get_top_trending.php");

                StringEntity entity = new StringEntity(postData, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                // The reader uses an 8-character buffer; readLine still returns whole lines, only
                // in more read calls.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);

                String line;
                String result = "";

                // readLine drops line breaks, so the joined string is the response with its lines
                // run together, which is still valid JSON.
                while ((line = reader.readLine()) != null)
                {
                    result = result + line;
                }

                inputStream.close();

                JSONObject jsonObject2 = new JSONObject(result);

                // getInt throws JSONException when "result" is missing or not numeric; the catch
                // then leaves resultCode at 0.
                resultCode = jsonObject2.getInt("result");

                // Only code 1 carries a "people" array; any other code leaves the list empty and
                // produces the error toast.
                if (resultCode == 1)
                {
                    JSONArray jsonArray = jsonObject2.getJSONArray("people");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject personObject = jsonArray.getJSONObject(i);

                        // getString throws on any missing key. Since resultCode is already 1 at
                        // that point, onPostExecute still shows the entries parsed before the
                        // failing one.
                        final String name = personObject.getString("name");
                        final String urlImage = personObject.getString("url_image");
                        final String personNumber = personObject.getString("person_number");
                        final String upTotal = personObject.getString("up_total");
                        final String downTotal = personObject.getString("down_total");
                        final String number = personObject.getString("number");

                        // Keys are renamed to the camelCase names that PeopleAdapter.getView
                        // reads.
                        HashMap<String, String> person = new HashMap<>();

                        person.put("name", name);
                        person.put("urlImage", urlImage);
                        person.put("personNumber", personNumber);
                        person.put("upTotal", upTotal);
                        person.put("downTotal", downTotal);
                        person.put("number", number);

                        people.add(person);
                    }
                }
            }
            catch (JSONException | IOException e)
            {
            }

            // The return value is unused; onPostExecute works from resultCode and people instead.
            return null;
        }

        /**
         * Display results
         */

        @Override protected void onPostExecute(String result)
        {
            // Only a result code of 1, from the task started last, swaps the loading row for the
            // list. A different code, or an exception that left resultCode at 0, keeps the loading
            // dots on screen and the list hidden, and shows "Error.".
            if (resultCode == 1 && listTask == this)
            {
                // A null adapter, which each tab tap ensures, gets a new adapter that wraps this
                // task's list; an existing adapter has the rows appended instead.
                if (peopleAdapter == null)
                {
                    peopleAdapter = new PeopleAdapter(Top.this, people);

                    // Replaces whatever adapter the list view had, including a UsersAdapter from
                    // the users tab.
                    setListAdapter(peopleAdapter);
                }
                else
                {
                    peopleAdapter.addItems(people);
                }

                // The loading row and the list swap places only on success, so on failure the dots
                // remain visible.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            }
            else if (listTask == this)
            {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Top users adapter
     */

    public class UsersAdapter extends BaseAdapter
    {
        /**
         * Used only to obtain a layout inflater for new rows.
         */
        Activity activity;

        /**
         * Backing list, shared with the TopUsersTask that filled it; addItems appends to it in
         * place.
         */
        public ArrayList<HashMap<String, String>> users;

        public UsersAdapter(Activity activity, ArrayList<HashMap<String, String>> users)
        {
            this.activity = activity;
            this.users = users;
        }

        /**
         * Creates the list if it is null, appends every item and asks the list view to redraw.
         */
        public void addItems(ArrayList<HashMap<String, String>> items)
        {
            if (users == null)
            {
                users = new ArrayList<>();
            }

            users.addAll(items);

            notifyDataSetChanged();
        }

        @Override public int getCount()
        {
            return users.size();
        }

        @Override public Object getItem(int position)
        {
            return users.get(position);
        }

        @Override public long getItemId(int position)
        {
            // Every row reports id 0, the same as in PeopleAdapter.
            return 0;
        }

        /**
         * Binds one user row. Highlight colours are chosen first, then rank styling, and every
         * visibility is set in both directions because recycled rows keep whatever the previous
         * row left.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            UserViewHolder holder;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.single_user_top, null);

                holder = new UserViewHolder();

                holder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);
                holder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.votesView = (TextView) convertView.findViewById(R.id.textViewVotes);
                holder.percentageView = (TextView) convertView.findViewById(R.id.textViewVotesPercentage);

                holder.rankImage = (ImageView) convertView.findViewById(R.id.imageViewRank);
                holder.colorView = convertView.findViewById(R.id.viewColor);
                holder.dividerView = convertView.findViewById(R.id.viewDivider);
                holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);

                convertView.setTag(holder);
            }
            else
            {
                holder = (UserViewHolder) convertView.getTag();
            }

            // The rank arrives as a string and must be an integer; for example "2" gives 2, which
            // selects the silver styling below.
            final int number = Integer.parseInt(users.get(position).get("number"));
            final String username = users.get(position).get("username");
            final String votes = users.get(position).get("votes");
            final String percentage = users.get(position).get("percentage");

            // A row whose username equals MainActivity.username, ignoring case, gets a green
            // background and white text; all other rows get white with grey text.
            if (username.equalsIgnoreCase(MainActivity.username) == false)
            {
                holder.containerLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                holder.numberView.setTextColor(Color.parseColor("#505050"));
                holder.usernameView.setTextColor(Color.parseColor("#505050"));
                holder.votesView.setTextColor(Color.parseColor("#505050"));
            }
            else
            {
                holder.containerLayout.setBackgroundColor(Color.parseColor("#00bf5d"));

                holder.numberView.setTextColor(Color.parseColor("#ffffff"));
                holder.usernameView.setTextColor(Color.parseColor("#ffffff"));
                holder.votesView.setTextColor(Color.parseColor("#ffffff"));
            }

            // Ranks 1 to 3 set a medal image, a colour strip and their own rank-number colour
            // after the highlight step, so the medal colour wins even on a highlighted row.
            if (number == 1)
            {
                holder.rankImage.setImageResource(R.drawable.gold);
                holder.colorView.setBackgroundColor(Color.parseColor("#ffd700"));
                holder.numberView.setTextColor(Color.parseColor("#f4b904"));

                if (holder.rankImage.getVisibility() == View.GONE)
                {
                    holder.rankImage.setVisibility(View.VISIBLE);
                }

                if (holder.colorView.getVisibility() == View.GONE)
                {
                    holder.colorView.setVisibility(View.VISIBLE);
                }

                if (holder.dividerView.getVisibility() == View.VISIBLE)
                {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
            else if (number == 2)
            {
                holder.rankImage.setImageResource(R.drawable.silver);
                holder.colorView.setBackgroundColor(Color.parseColor("#aaaaaa"));
                holder.numberView.setTextColor(Color.parseColor("#9c9c9c"));

                if (holder.rankImage.getVisibility() == View.GONE)
                {
                    holder.rankImage.setVisibility(View.VISIBLE);
                }

                if (holder.colorView.getVisibility() == View.GONE)
                {
                    holder.colorView.setVisibility(View.VISIBLE);
                }

                if (holder.dividerView.getVisibility() == View.VISIBLE)
                {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
            else if (number == 3)
            {
                holder.rankImage.setImageResource(R.drawable.bronze);
                holder.colorView.setBackgroundColor(Color.parseColor("#965a38"));
                holder.numberView.setTextColor(Color.parseColor("#824f32"));

                if (holder.rankImage.getVisibility() == View.GONE)
                {
                    holder.rankImage.setVisibility(View.VISIBLE);
                }

                if (holder.colorView.getVisibility() == View.GONE)
                {
                    holder.colorView.setVisibility(View.VISIBLE);
                }

                if (holder.dividerView.getVisibility() == View.VISIBLE)
                {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
            else
            {
                // Ranks outside 1 to 3 hide the medal and the strip and show the divider, undoing
                // what a recycled top-three row may have set. The number keeps the colour from the
                // highlight step.
                if (holder.rankImage.getVisibility() == View.VISIBLE)
                {
                    holder.rankImage.setVisibility(View.GONE);
                }

                if (holder.colorView.getVisibility() == View.VISIBLE)
                {
                    holder.colorView.setVisibility(View.GONE);
                }

                if (holder.dividerView.getVisibility() == View.GONE)
                {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }

            holder.numberView.setTypeface(typeface);
            holder.usernameView.setTypeface(typeface);
            holder.votesView.setTypeface(typeface);
            holder.percentageView.setTypeface(typeface);

            // For example, rank 12 is shown as "12.".
            holder.numberView.setText(number + ".");
            holder.usernameView.setText(username);
            // Votes and percentage are parsed as HTML, so any markup in those server strings is
            // rendered instead of shown as text.
            holder.votesView.setText(Html.fromHtml(votes));
            holder.percentageView.setText(Html.fromHtml(percentage));

            return convertView;
        }

        /**
         * Caches the user row's child views so recycled rows skip findViewById.
         */
        private class UserViewHolder
        {
            TextView numberView;
            TextView usernameView;
            TextView votesView;
            TextView percentageView;

            ImageView rankImage;

            View colorView;
            View dividerView;

            LinearLayout containerLayout;
        }
    }

    /**
     * Get top all time people
     */

    class AllTimeTask extends AsyncTask<String, Void, String>
    {
        /**
         * Filled on the worker thread and handed to PeopleAdapter in onPostExecute.
         */
        ArrayList<HashMap<String, String>> people;

        /**
         * Stays 0 when the request or parsing fails before "result" is read.
         */
        int resultCode = 0;

        AllTimeTask()
        {
            people = new ArrayList<>();
        }

        /**
         * Get all time top people members
         */

        @Override protected String doInBackground(String... params)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);

                String postData = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();
                // The same request and parsing as TrendingTask, sent to the all-time ranking
                // endpoint.
                HttpPost httpPost = new HttpPost("https://toplist.example/a_get_top_all_time.php");

                StringEntity entity = new StringEntity(postData, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);

                String line;
                String result = "";

                while ((line = reader.readLine()) != null)
                {
                    result = result + line;
                }

                inputStream.close();

                JSONObject jsonObject2 = new JSONObject(result);

                // A missing or non-numeric "result" throws into the catch and leaves the code at
                // 0.
                resultCode = jsonObject2.getInt("result");

                if (resultCode == 1)
                {
                    JSONArray jsonArray = jsonObject2.getJSONArray("people");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject personObject = jsonArray.getJSONObject(i);

                        // A missing key throws after resultCode is already 1, so the entries
                        // parsed before it are still shown.
                        final String name = personObject.getString("name");
                        final String urlImage = personObject.getString("url_image");
                        final String personNumber = personObject.getString("person_number");
                        final String upTotal = personObject.getString("up_total");
                        final String downTotal = personObject.getString("down_total");
                        final String number = personObject.getString("number");

                        HashMap<String, String> person = new HashMap<>();

                        person.put("name", name);
                        person.put("urlImage", urlImage);
                        person.put("personNumber", personNumber);
                        person.put("upTotal", upTotal);
                        person.put("downTotal", downTotal);
                        person.put("number", number);

                        people.add(person);
                    }
                }
            }
            catch (JSONException | IOException e)
            {
            }

            return null;
        }

        /**
         * Display results
         */

        @Override protected void onPostExecute(String result)
        {
            // The same gate as TrendingTask: only the latest task with code 1 fills peopleAdapter
            // and swaps the loading row for the list.
            if (resultCode == 1 && listTask == this)
            {
                if (peopleAdapter == null)
                {
                    peopleAdapter = new PeopleAdapter(Top.this, people);

                    setListAdapter(peopleAdapter);
                }
                else
                {
                    peopleAdapter.addItems(people);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            }
            else if (listTask == this)
            {
                // Shown only for the latest task, so a superseded request fails without a toast.
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Get top users
     */

    class TopUsersTask extends AsyncTask<String, Void, String>
    {
        /**
         * Rows with the number, username, votes and percentage that UsersAdapter.getView reads.
         */
        ArrayList<HashMap<String, String>> users;

        /**
         * Stays 0 when the request or parsing fails before "result" is read.
         */
        int resultCode = 0;

        TopUsersTask()
        {
            users = new ArrayList<>();
        }

        /**
         * Get top users
         */

        @Override protected String doInBackground(String... params)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);

                String postData = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();
                // The same body and headers as the people tasks; this endpoint returns a "users"
                // array instead of "people".
                HttpPost httpPost = new HttpPost("https://toplist.example/a_get_top_users.php");

                StringEntity entity = new StringEntity(postData, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);

                String line;
                String result = "";

                while ((line = reader.readLine()) != null)
                {
                    result = result + line;
                }

                inputStream.close();

                JSONObject jsonObject2 = new JSONObject(result);

                resultCode = jsonObject2.getInt("result");

                if (resultCode == 1)
                {
                    JSONArray jsonArray = jsonObject2.getJSONArray("users");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject userObject = jsonArray.getJSONObject(i);

                        // number must parse as an integer later in UsersAdapter.getView; votes and
                        // percentage are kept as the raw strings the adapter renders as HTML.
                        final String number = userObject.getString("number");
                        final String username = userObject.getString("username");
                        final String votes = userObject.getString("votes");
                        final String percentage = userObject.getString("percentage");

                        HashMap<String, String> user = new HashMap<>();

                        user.put("number", number);
                        user.put("username", username);
                        user.put("votes", votes);
                        user.put("percentage", percentage);

                        users.add(user);
                    }
                }
            }
            catch (JSONException | IOException e)
            {
            }

            return null;
        }

        /**
         * Display results
         */

        @Override protected void onPostExecute(String result)
        {
            // Shows the users list only for the latest task with code 1; it builds UsersAdapter
            // and replaces whichever adapter was set before.
            if (resultCode == 1 && listTask == this)
            {
                if (usersAdapter == null)
                {
                    usersAdapter = new UsersAdapter(Top.this, users);

                    setListAdapter(usersAdapter);
                }
                else
                {
                    usersAdapter.addItems(users);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            }
            else if (listTask == this)
            {
                // A failure of the latest users request shows the same "Error." toast as the
                // people lists.
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        // Stops the background slideshow and the loading dots started in onCreate.
        gradientAnimator.stop();
        handler.removeCallbacksAndMessages(null);
    }
}
