/*
 * Runs a voting screen: people fetched from a server fill a fixed-size queue of parallel arrays,
 * the head of the queue is shown, and an up or down tap reveals that person's vote split by
 * gender. LoadPeopleTask asks for as many people as there are free slots, and copies slot 0 into
 * the current-person fields when nothing is on screen yet. A vote updates those fields locally,
 * adds the id to an encrypted preference list, shows the results, sends a VoteTask and may open a
 * rating prompt. Moving on shifts the queue, shows the new head and asks for a refill, while
 * loadAds runs banner, native and interstitial ads with fallbacks.
 */
package net.belrivan.belrivan;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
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

public class Vote extends Activity {

    /**
     * Opened once in onCreate and reused by the vote buttons. Several other handlers open their
     * own editor on the same "Preferences" file instead, so writes to "r" and "spc" do not go
     * through this editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * userId is read from "u" and, if absent, replaced by a random UUID that is saved back, so
     * later launches reuse it. gender holds the stored code turned into "men", "women" or "other";
     * any other stored value is kept as it is and then raises the totals but no gender bucket. The
     * two show values come from the intent extras and are sent unchanged to the server.
     */
    private String userId = "";
    private String gender = "";
    private String showMenWomenBoth = "";
    private String showType = "";

    /**
     * Direction of the latest vote in this activity, "up" or "down", or "" before any vote. It is
     * not reset when moving to the next person, so after moving on the comments screen receives
     * the last direction chosen.
     */
    private String upOrDown = "";

    /**
     * The person on screen, copied out of slot 0 of the queue. The vote buttons increment these
     * copies, not the arrays, so the user's own vote shows up in updateResults without a round
     * trip; the copies are overwritten the next time slot 0 is read.
     */
    private String personId = "";
    private String personNumber = "";
    private String personName = "";
    private String personImageUrl = "";
    private int upTotal = 0;
    private int upMen = 0;
    private int upWomen = 0;
    private int upOther = 0;
    private int downTotal = 0;
    private int downMen = 0;
    private int downWomen = 0;
    private int downOther = 0;

    /**
     * These parallel arrays form a queue of up to nopLimit people, and slot 0 is the person on
     * screen. An empty id ("") marks a free slot. Every field for one person must sit at the same
     * index in all twelve arrays, so any shift or fill has to touch all of them together, holding
     * the activity's lock.
     */
    private String[] personIds = new String[MainActivity.nopLimit];
    private String[] personNumbers = new String[MainActivity.nopLimit];
    private String[] personNames = new String[MainActivity.nopLimit];
    private String[] personImageUrls = new String[MainActivity.nopLimit];
    private int[] upTotals = new int[MainActivity.nopLimit];
    private int[] upMenCounts  = new int[MainActivity.nopLimit];
    private int[] upWomenCounts = new int[MainActivity.nopLimit];
    private int[] upOtherCounts = new int[MainActivity.nopLimit];
    private int[] downTotals = new int[MainActivity.nopLimit];
    private int[] downMenCounts  = new int[MainActivity.nopLimit];
    private int[] downWomenCounts = new int[MainActivity.nopLimit];
    private int[] downOtherCounts = new int[MainActivity.nopLimit];

    /**
     * True while a person from the queue is on screen. It gates the delayed retries in onCreate
     * and decides whether onPeopleLoaded fills the screen or only tops up the queue.
     */
    private boolean peopleLoaded = false;

    /**
     * votedPeopleEncrypted is the value stored under "vp". votedPeoplePlain is its
     * comma-separated form, for example "17,42". votedPeopleList starts equal to the plain form
     * and then also collects queued ids.
     */
    private String votedPeopleEncrypted = "";
    private String votedPeoplePlain = "";
    private String votedPeopleList = "";

    private TextView upOrDownNameView;
    private TextView resultNameView;
    private TextView resultPersonNumberView;
    private TextView resultUpPercentView;
    private TextView resultUpMenPercentView;
    private TextView resultUpWomenPercentView;
    private TextView resultUpOtherPercentView;
    private TextView resultWouldUpView;
    private TextView resultWouldUpDetailsView;
    private TextView resultWouldDownView;
    private TextView resultWouldDownDetailsView;
    private TextView totalVotesView;
    private TextView totalVotesMenView;
    private TextView totalVotesWomenView;
    private TextView totalVotesOtherView;
    private TextView rtsView;

    /**
     * Banner view from the layout. loadAds uses it both as a first choice and as a fallback when a
     * native ad fails, and its visibility decides whether the native container may be shown.
     */
    private AdView adView;

    /**
     * Interstitial for some next-person taps. After each show from the reload path, the field is
     * replaced with a new instance that is loaded at once for the next turn.
     */
    private InterstitialAd interstitialAd;

    private ImageView upOrDownImage;
    private ImageView nextImage;
    private ImageView nextNextImage;
    private ImageView resultImage;

    private ProgressBar resultUpProgressBar;
    private ProgressBar resultUpMenProgressBar;
    private ProgressBar resultUpWomenProgressBar;
    private ProgressBar resultUpOtherProgressBar;

    /**
     * Current step of the loading-dots cycle, from 0 to 4. handler drives only that cycle; the
     * retry timers in onCreate post to their own Handler instances, so removing callbacks from
     * this handler in onDestroy does not reach them.
     */
    private int loadingStep = 0;
    private final Handler handler = new Handler();

    /**
     * Votes cast since the last rating prompt, mirrored to the "spc" preference so the count
     * carries across launches.
     */
    private int voteCount = 0;

    /**
     * Rating state mirrored to "r": the rate buttons set 1, the No buttons 2 and the Later buttons
     * 3. showRatePromptIfDue stops prompting at 1 or 2, while 0 and 3 keep it running.
     */
    private int rateStatus = 0;

    /**
     * Set when the rating panel sends the user to the store page, so that onRestart can swap the
     * rating panel back for the results panel on return.
     */
    private boolean returnedFromRateMarket = false;

    /**
     * Rotates the shuffled gradient drawables behind the top layout; started in onCreate and
     * stopped in onDestroy.
     */
    private BackgroundSlideshow gradientBackground;

    /**
     * Sets up the screen in a fixed order: ads and background first, then preferences and the
     * voted list, the empty queue, the first fetch and its retries, the views and fonts, the
     * loading animation and finally every click handler. The queue has to be cleared to "" before
     * loadPeople runs, because fetchPeople reads the ids to count free slots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vote);

        loadAds();

        View linearLayoutTop = findViewById(R.id.linearLayoutTop);

        int[] gradientDrawables = {
                R.drawable.gradient_type_1,
                R.drawable.gradient_type_2,
                R.drawable.gradient_type_3,
                R.drawable.gradient_type_4
        };

        // shuffle the gradient order
        Random rnd = new Random();
        // Shuffles the four gradient ids in place from the last index down, each time swapping
        // with a random index from 0 to i inclusive, so every order is possible. For example, with
        // i 3 and index 1, entries 1 and 3 trade places, then i 2 picks among indexes 0 to 2 of
        // what remains.
        for (int i = gradientDrawables.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            if (index != i)
            {
                // The three XORs swap the two entries without a temporary. The index != i check is
                // needed because XOR-ing an entry with itself would zero it instead of leaving it
                // unchanged.
                gradientDrawables[index] ^= gradientDrawables[i];
                gradientDrawables[i] ^= gradientDrawables[index];
                gradientDrawables[index] ^= gradientDrawables[i];
            }
        }

        gradientBackground = new BackgroundSlideshow(linearLayoutTop, gradientDrawables);
        gradientBackground.start();

        // Keys used in this class: "u" user id, "vp" encrypted voted list, "g" gender code, "spc"
        // votes since the last prompt, "r" rate status.
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        userId = prefs.getString("u", "");

        votedPeopleEncrypted = prefs.getString("vp", "");

        gender = prefs.getString("g", "");

        // voteCount resumes from the saved count and rateStatus from the saved rating state, so
        // the timing of rating prompts spans launches.
        voteCount = prefs.getInt("spc", 0);

        rateStatus = prefs.getInt("r", 0);

        // An empty "vp" means no vote was stored yet, so decryption is skipped and the plain list
        // stays "". If decryption throws, the plain list also stays "", and the next vote then
        // stores a list holding only that vote's id.
        if (!votedPeopleEncrypted.equalsIgnoreCase("")) {
            try {
                votedPeoplePlain = AESCrypt.decrypt("v", votedPeopleEncrypted);
            } catch (GeneralSecurityException e) {
                // cryptography error
            }
        }

        // From here on the two lists diverge. votedPeoplePlain grows only when a vote is
        // cast and is what gets persisted. votedPeopleList also grows with every fetched id and is
        // sent as voted_people.
        votedPeopleList = votedPeoplePlain;

        // The stored gender is a one-letter code; the full word is what the vote buttons compare
        // against and what VoteTask sends. equalsIgnoreCase also accepts upper-case codes.
        if (gender.equalsIgnoreCase("m")) gender = "men";
        if (gender.equalsIgnoreCase("w")) gender = "women";
        if (gender.equalsIgnoreCase("o")) gender = "other";

        // First launch, or cleared preferences: a random UUID becomes the user id and is saved
        // under "u", and later launches read it back.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            prefsEditor.putString("u", userId);
            prefsEditor.apply();
        }

        // Marks every queue slot free. The arrays start with null entries, while fetchPeople and
        // the next-person handlers call equalsIgnoreCase on ids and image urls, so this loop must
        // run before the first loadPeople.
        for (int i = 0; i < MainActivity.nopLimit; i++) {
            personIds[i] = "";
            personNumbers[i] = "";
            personNames[i] = "";
            personImageUrls[i] = "";
            upTotals[i] = 0;
            upMenCounts[i] = 0;
            upWomenCounts[i] = 0;
            upOtherCounts[i] = 0;
            downTotals[i] = 0;
            downMenCounts[i] = 0;
            downWomenCounts[i] = 0;
            downOtherCounts[i] = 0;
        }

        // Without extras no fetch is started, so the loading panel keeps showing. With extras, the
        // filter values are read before loadPeople because fetchPeople sends them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showMenWomenBoth = extras.getString("showMenWomenBoth");
            showType = extras.getString("showType");

            loadPeople();

            // Three delayed retries at 2, 7 and 12 seconds after onCreate, each skipped once a
            // person is on screen. Each retry starts a new LoadPeopleTask, so a slow first reply
            // and a retry can both fill slots; fetchPeople skips an id that an earlier slot
            // already holds.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!peopleLoaded) loadPeople();
                }
            }, 2000);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!peopleLoaded) loadPeople();
                }
            }, 7000);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!peopleLoaded) loadPeople();
                }
            }, 12000);
        }

        ImageButton homeButton = (ImageButton) findViewById(R.id.imageButtonHome);
        ImageButton topButton = (ImageButton) findViewById(R.id.imageButtonTop);
        ImageButton uploadButton = (ImageButton) findViewById(R.id.imageButtonUpload);
        ImageButton searchButton = (ImageButton) findViewById(R.id.imageButtonSearch);
        ImageButton profileButton = (ImageButton) findViewById(R.id.imageButtonProfile);
        ImageButton shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
        ImageButton commentsButton = (ImageButton) findViewById(R.id.imageButtonComments);

        final Button upButton = (Button) findViewById(R.id.buttonUp);
        final Button downButton = (Button) findViewById(R.id.buttonDown);
        final Button nextPersonButton = (Button) findViewById(R.id.buttonNextPerson);
        final Button rateRtsButton = (Button) findViewById(R.id.buttonRateRTS);
        final Button nextPersonRtsButton = (Button) findViewById(R.id.buttonNextPersonRTS);

        TextView resultWouldUpTextView = (TextView) findViewById(R.id.textViewResultWouldUp2);
        TextView resultWouldDownTextView = (TextView) findViewById(R.id.textViewResultWouldDown2);

        upOrDownNameView = (TextView) findViewById(R.id.textViewNameUpOrDown);
        resultNameView = (TextView) findViewById(R.id.textViewNameUpOrDownResult);
        resultPersonNumberView = (TextView) findViewById(R.id.textViewPersonNumberUpOrDownResult);
        resultUpPercentView = (TextView) findViewById(R.id.textViewResultUpProgressBar);
        resultUpMenPercentView = (TextView) findViewById(R.id.textViewResultUpMenProgressBar);
        resultUpWomenPercentView = (TextView) findViewById(R.id.textViewResultUpWomenProgressBar);
        resultUpOtherPercentView = (TextView) findViewById(R.id.textViewResultUpOtherProgressBar);
        resultWouldUpView = (TextView) findViewById(R.id.textViewResultWouldUp);
        resultWouldUpDetailsView = (TextView) findViewById(R.id.textViewResultWouldUpDetails);
        resultWouldDownView = (TextView) findViewById(R.id.textViewResultWouldDown);
        resultWouldDownDetailsView = (TextView) findViewById(R.id.textViewResultWouldDownDetails);
        totalVotesView = (TextView) findViewById(R.id.textViewTotalVotes);
        totalVotesMenView = (TextView) findViewById(R.id.textViewTotalVotesMen);
        totalVotesWomenView = (TextView) findViewById(R.id.textViewTotalVotesWomen);
        totalVotesOtherView = (TextView) findViewById(R.id.textViewTotalVotesOther);
        rtsView = (TextView) findViewById(R.id.textViewRTS);

        final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);

        upOrDownImage = (ImageView) findViewById(R.id.imageViewUpOrDown);
        nextImage = (ImageView) findViewById(R.id.imageViewUpOrDownNext);
        nextNextImage = (ImageView) findViewById(R.id.imageViewUpOrDownNextNext);
        resultImage = (ImageView) findViewById(R.id.imageViewUpOrDownResult);

        resultUpProgressBar = (ProgressBar)findViewById(R.id.progressBarResultUp);
        resultUpMenProgressBar = (ProgressBar)findViewById(R.id.progressBarResultUpMen);
        resultUpWomenProgressBar = (ProgressBar)findViewById(R.id.progressBarResultUpWomen);
        resultUpOtherProgressBar = (ProgressBar)findViewById(R.id.progressBarResultUpOther);

        // One Light typeface, loaded once from assets and applied to every text view and button of
        // the screen.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        upButton.setTypeface(font);
        nextPersonButton.setTypeface(font);
        downButton.setTypeface(font);
        rateRtsButton.setTypeface(font);
        nextPersonRtsButton.setTypeface(font);
        upOrDownNameView.setTypeface(font);
        resultNameView.setTypeface(font);
        resultPersonNumberView.setTypeface(font);
        resultUpPercentView.setTypeface(font);
        resultUpMenPercentView.setTypeface(font);
        resultUpWomenPercentView.setTypeface(font);
        resultUpOtherPercentView.setTypeface(font);
        resultWouldUpView.setTypeface(font);
        resultWouldUpDetailsView.setTypeface(font);
        resultWouldDownView.setTypeface(font);
        resultWouldDownDetailsView.setTypeface(font);
        totalVotesView.setTypeface(font);
        totalVotesMenView.setTypeface(font);
        totalVotesWomenView.setTypeface(font);
        totalVotesOtherView.setTypeface(font);
        rtsView.setTypeface(font);
        loadingText1.setTypeface(font);
        loadingText2.setTypeface(font);
        loadingText3.setTypeface(font);
        loadingText4.setTypeface(font);
        resultWouldUpTextView.setTypeface(font);
        resultWouldDownTextView.setTypeface(font);

        // Loading dots: the step goes 0 to 4. Step 0 clears all four dots and steps 1 to 4 add one
        // dot each, every 400 ms, so a full cycle takes 2 s. The runnable re-posts itself each
        // time, until onDestroy removes it.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (loadingStep == 0) {
                    loadingText1.setText("");
                    loadingText2.setText("");
                    loadingText3.setText("");
                    loadingText4.setText("");
                } else if (loadingStep == 1) {
                    loadingText1.setText("•");
                } else if (loadingStep == 2) {
                    loadingText2.setText("•");
                } else if (loadingStep == 3) {
                    loadingText3.setText("•");
                } else if (loadingStep == 4) {
                    loadingText4.setText("•");
                }

                loadingStep++;

                if (loadingStep > 4) loadingStep = 0;

                handler.postDelayed(this, 400); // 0.4 seconds
            }
        }, 400);

        // Each navigation button plays a fade-in on itself before acting. finish closes this
        // screen and returns to the activity below it in the back stack.
        homeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                homeButton.startAnimation(fadeInAnimation);

                finish();
            }
        });
        // Opens the ranking screen with the extra "users" set to "0"; the upload, search and
        // profile buttons start their screens with no extras.
        topButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                topButton.startAnimation(fadeInAnimation);

                final Intent topIntent = new Intent(getApplicationContext(), Top.class);
                topIntent.putExtra("users", "0");
                startActivity(topIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        uploadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                uploadButton.startAnimation(fadeInAnimation);

                final Intent uploadIntent = new Intent(getApplicationContext(), Upload.class);
                startActivity(uploadIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                searchButton.startAnimation(fadeInAnimation);

                final Intent personIntent = new Intent(getApplicationContext(), Person.class);
                startActivity(personIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        profileButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                profileButton.startAnimation(fadeInAnimation);

                final Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
                startActivity(profileIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        // Builds the share text from the current-person fields, so before the first person loads
        // it holds an empty name and number and zero counts, and after a local vote the counts
        // include that vote.
        shareButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                shareButton.startAnimation(fadeInAnimation);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + personName + " (" + personNumber + ") in World Number 1. " + upTotal + " voted UP and "
                        + downTotal + " voted DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan");
                startActivity(Intent.createChooser(sharingIntent, "Share"));
            }
        });
        // Passes the person on screen and upOrDown to the comments screen; see upOrDown for what
        // that value holds after moving on.
        commentsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                commentsButton.startAnimation(fadeInAnimation);

                final Intent commentsIntent = new Intent(getApplicationContext(), Comments.class);
                commentsIntent.putExtra("personId", personId);
                commentsIntent.putExtra("selectedOption", upOrDown);
                startActivity(commentsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        upButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // upOrDown has to be set before submitVote. VoteTask keeps this field, together
                // with personId, as they are when it is created.
                upOrDown = "up";

                // Appends the id to the comma-separated plain list, with no comma before the first
                // entry: "17" plus 42 gives "17,42". The whole list is then re-encrypted and
                // written to "vp"; if encryption throws, the previous encrypted value is written
                // again.
                if (!votedPeoplePlain.equalsIgnoreCase("")) {
                    votedPeoplePlain = votedPeoplePlain + "," + personId;
                } else {
                    votedPeoplePlain = personId;
                }
                try {
                    votedPeopleEncrypted = AESCrypt.encrypt("v", votedPeoplePlain);
                } catch (GeneralSecurityException e) {
                    // cryptography error
                }
                prefsEditor.putString("vp", votedPeopleEncrypted);
                prefsEditor.apply();

                // Counts the user's own vote into the on-screen totals before updateResults reads
                // them. A gender other than the three words raises only the total.
                upTotal++;
                if (gender.equalsIgnoreCase("men")) upMen++;
                else if (gender.equalsIgnoreCase("women")) upWomen++;
                else if (gender.equalsIgnoreCase("other")) upOther++;

                // Order matters: updateResults shows the results panel, submitVote reads upOrDown
                // and personId into its task, and showRatePromptIfDue may then replace the results
                // panel with the rating panel.
                updateResults();

                submitVote();

                showRatePromptIfDue();
            }
        });
        downButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Mirror of the up handler for a down vote; keep the two in step when changing
                // either.
                upOrDown = "down";

                if (!votedPeoplePlain.equalsIgnoreCase("")) {
                    votedPeoplePlain = votedPeoplePlain + "," + personId;
                } else {
                    votedPeoplePlain = personId;
                }
                try {
                    votedPeopleEncrypted = AESCrypt.encrypt("v", votedPeoplePlain);
                } catch (GeneralSecurityException e) {
                    // cryptography error
                }
                prefsEditor.putString("vp", votedPeopleEncrypted);
                prefsEditor.apply();

                downTotal++;
                if (gender.equalsIgnoreCase("men")) downMen++;
                else if (gender.equalsIgnoreCase("women")) downWomen++;
                else if (gender.equalsIgnoreCase("other")) downOther++;

                updateResults();

                submitVote();

                showRatePromptIfDue();
            }
        });
        // Moves to the next person: hides the results, may show an interstitial, shifts the queue,
        // shows the new head or the loading panel, asks for a refill and resets the result bars.
        nextPersonButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.GONE);
                }

                // showCounter and the two thresholds are static on MainActivity, so the count
                // carries across screens. When either threshold matches, both the counter and
                // showInterstitialFirst drop to 0; since the counter restarts from 0 and is
                // incremented before it is compared, only showInterstitialEvery can match after
                // that. For example, with first 2 and every 5, the second tap triggers an ad and
                // then every fifth tap after it.
                MainActivity.showCounter++;
                if (MainActivity.showInterstitialFirst == MainActivity.showCounter
                        || MainActivity.showInterstitialEvery == MainActivity.showCounter) {
                    MainActivity.showInterstitialFirst = 0;
                    MainActivity.showCounter = 0;
                    // The else branch replaces interstitialAd with a new instance and loads it.
                    // Its listener then repeats the same check on the field, and after show() swaps
                    // in another freshly loaded instance.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        interstitialAd = new InterstitialAd(getApplicationContext());
                        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(interstitialAdRequest);
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();

                                    interstitialAd = new InterstitialAd(getApplicationContext());
                                    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                                    AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                                    interstitialAd.loadAd(interstitialAdRequest);
                                }
                            }
                        });
                    }
                }

                // Shifts the queue left by one, dropping the person just shown. For example, with
                // nopLimit 5, ids [A,B,C,D,E] become [B,C,D,E,""]. The last slot is cleared to ""
                // so fetchPeople counts it as free and asks for a replacement.
                // The shift and the read of slot 0 hold the activity's lock, which fetchPeople
                // holds while it fills free slots on its background thread.
                synchronized (Vote.this) {
                    for (int i = 0; i < MainActivity.nopLimit - 1; i++) {
                        personIds[i] = personIds[i + 1];
                        personNumbers[i] = personNumbers[i + 1];
                        personNames[i] = personNames[i + 1];
                        personImageUrls[i] = personImageUrls[i + 1];
                        upTotals[i] = upTotals[i + 1];
                        upMenCounts[i] = upMenCounts[i + 1];
                        upWomenCounts[i] = upWomenCounts[i + 1];
                        upOtherCounts[i] = upOtherCounts[i + 1];
                        downTotals[i] = downTotals[i + 1];
                        downMenCounts[i] = downMenCounts[i + 1];
                        downWomenCounts[i] = downWomenCounts[i + 1];
                        downOtherCounts[i] = downOtherCounts[i + 1];
                    }

                    personIds[MainActivity.nopLimit - 1] = "";
                    personNumbers[MainActivity.nopLimit - 1] = "";
                    personNames[MainActivity.nopLimit - 1] = "";
                    personImageUrls[MainActivity.nopLimit - 1] = "";
                    upTotals[MainActivity.nopLimit - 1] = 0;
                    upMenCounts[MainActivity.nopLimit - 1] = 0;
                    upWomenCounts[MainActivity.nopLimit - 1] = 0;
                    upOtherCounts[MainActivity.nopLimit - 1] = 0;
                    downTotals[MainActivity.nopLimit - 1] = 0;
                    downMenCounts[MainActivity.nopLimit - 1] = 0;
                    downWomenCounts[MainActivity.nopLimit - 1] = 0;
                    downOtherCounts[MainActivity.nopLimit - 1] = 0;

                    personId = personIds[0];
                    personNumber = personNumbers[0];
                    personName = personNames[0];
                    personImageUrl = personImageUrls[0];
                    upTotal = upTotals[0];
                    upMen = upMenCounts[0];
                    upWomen = upWomenCounts[0];
                    upOther = upOtherCounts[0];
                    downTotal = downTotals[0];
                    downMen = downMenCounts[0];
                    downWomen = downWomenCounts[0];
                    downOther = downOtherCounts[0];
                }

                // An empty id at slot 0 means the queue has run dry. peopleLoaded is then cleared
                // so the next onPeopleLoaded fills the screen, and the loading panel shows
                // meanwhile.
                if (!personId.equalsIgnoreCase("")) {
                    peopleLoaded = true;

                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }

                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }

                    // The same image goes into the voting view and the results view, so the
                    // results panel is ready when a vote is cast.
                    Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(upOrDownImage);
                    Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(resultImage);
                    upOrDownNameView.setText(personName);
                    resultNameView.setText(personName);
                    resultPersonNumberView.setText("(" + personNumber + ")");

                    // Loads the next two queued images into their own views when they are known.
                    // The nopLimit checks keep the index inside the arrays when the queue has
                    // fewer than three slots.
                    if (MainActivity.nopLimit > 1 && !personImageUrls[1].equalsIgnoreCase(""))
                        Picasso.with(getApplicationContext()).load(personImageUrls[1]).into(nextImage);
                    if (MainActivity.nopLimit > 2 && !personImageUrls[2].equalsIgnoreCase(""))
                        Picasso.with(getApplicationContext()).load(personImageUrls[2]).into(nextNextImage);
                } else {
                    peopleLoaded = false;

                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                    }
                }

                // Asks for people for the slot freed by the shift and any others still empty; it
                // runs whether or not slot 0 was filled.
                loadPeople();

                // Resets the four result bars to 0 over 10 ms, so the next updateResults animates
                // them up from zero rather than from the previous person's values.
                ObjectAnimator animationUp = ObjectAnimator.ofInt(resultUpProgressBar, "progress", 0).setDuration(10);
                animationUp.setInterpolator(new DecelerateInterpolator());
                animationUp.start();

                ObjectAnimator animationUpMen = ObjectAnimator.ofInt(resultUpMenProgressBar, "progress", 0).setDuration(10);
                animationUpMen.setInterpolator(new DecelerateInterpolator());
                animationUpMen.start();

                ObjectAnimator animationUpWomen = ObjectAnimator.ofInt(resultUpWomenProgressBar, "progress", 0).setDuration(10);
                animationUpWomen.setInterpolator(new DecelerateInterpolator());
                animationUpWomen.start();

                ObjectAnimator animationUpOther = ObjectAnimator.ofInt(resultUpOtherProgressBar, "progress", 0).setDuration(10);
                animationUpOther.setInterpolator(new DecelerateInterpolator());
                animationUpOther.start();
            }
        });
        // Same flow as the next-person button, used from the rating panel; it also hides that
        // panel before moving on. A change to the queue shift in one handler has to be made in the
        // other as well.
        nextPersonRtsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (findViewById(R.id.linearLayoutUpOrDownResultRTS).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutUpOrDownResultRTS).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.GONE);
                }

                MainActivity.showCounter++;
                if (MainActivity.showInterstitialFirst == MainActivity.showCounter
                        || MainActivity.showInterstitialEvery == MainActivity.showCounter) {
                    MainActivity.showInterstitialFirst = 0;
                    MainActivity.showCounter = 0;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        interstitialAd = new InterstitialAd(getApplicationContext());
                        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(interstitialAdRequest);
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();

                                    interstitialAd = new InterstitialAd(getApplicationContext());
                                    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                                    AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                                    interstitialAd.loadAd(interstitialAdRequest);
                                }
                            }
                        });
                    }
                }

                synchronized (Vote.this) {
                    for (int i = 0; i < MainActivity.nopLimit - 1; i++) {
                        personIds[i] = personIds[i + 1];
                        personNumbers[i] = personNumbers[i + 1];
                        personNames[i] = personNames[i + 1];
                        personImageUrls[i] = personImageUrls[i + 1];
                        upTotals[i] = upTotals[i + 1];
                        upMenCounts[i] = upMenCounts[i + 1];
                        upWomenCounts[i] = upWomenCounts[i + 1];
                        upOtherCounts[i] = upOtherCounts[i + 1];
                        downTotals[i] = downTotals[i + 1];
                        downMenCounts[i] = downMenCounts[i + 1];
                        downWomenCounts[i] = downWomenCounts[i + 1];
                        downOtherCounts[i] = downOtherCounts[i + 1];
                    }

                    personIds[MainActivity.nopLimit - 1] = "";
                    personNumbers[MainActivity.nopLimit - 1] = "";
                    personNames[MainActivity.nopLimit - 1] = "";
                    personImageUrls[MainActivity.nopLimit - 1] = "";
                    upTotals[MainActivity.nopLimit - 1] = 0;
                    upMenCounts[MainActivity.nopLimit - 1] = 0;
                    upWomenCounts[MainActivity.nopLimit - 1] = 0;
                    upOtherCounts[MainActivity.nopLimit - 1] = 0;
                    downTotals[MainActivity.nopLimit - 1] = 0;
                    downMenCounts[MainActivity.nopLimit - 1] = 0;
                    downWomenCounts[MainActivity.nopLimit - 1] = 0;
                    downOtherCounts[MainActivity.nopLimit - 1] = 0;

                    personId = personIds[0];
                    personNumber = personNumbers[0];
                    personName = personNames[0];
                    personImageUrl = personImageUrls[0];
                    upTotal = upTotals[0];
                    upMen = upMenCounts[0];
                    upWomen = upWomenCounts[0];
                    upOther = upOtherCounts[0];
                    downTotal = downTotals[0];
                    downMen = downMenCounts[0];
                    downWomen = downWomenCounts[0];
                    downOther = downOtherCounts[0];
                }

                if (!personId.equalsIgnoreCase("")) {
                    peopleLoaded = true;

                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }

                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }

                    Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(upOrDownImage);
                    Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(resultImage);
                    upOrDownNameView.setText(personName);
                    resultNameView.setText(personName);
                    resultPersonNumberView.setText("(" + personNumber + ")");

                    if (MainActivity.nopLimit > 1 && !personImageUrls[1].equalsIgnoreCase(""))
                        Picasso.with(getApplicationContext()).load(personImageUrls[1]).into(nextImage);
                    if (MainActivity.nopLimit > 2 && !personImageUrls[2].equalsIgnoreCase(""))
                        Picasso.with(getApplicationContext()).load(personImageUrls[2]).into(nextNextImage);
                } else {
                    peopleLoaded = false;

                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                    }
                }

                // As in the other handler, a refill is requested after every shift.
                loadPeople();

                ObjectAnimator animationUp = ObjectAnimator.ofInt(resultUpProgressBar, "progress", 0).setDuration(10);
                animationUp.setInterpolator(new DecelerateInterpolator());
                animationUp.start();

                ObjectAnimator animationUpMen = ObjectAnimator.ofInt(resultUpMenProgressBar, "progress", 0).setDuration(10);
                animationUpMen.setInterpolator(new DecelerateInterpolator());
                animationUpMen.start();

                ObjectAnimator animationUpWomen = ObjectAnimator.ofInt(resultUpWomenProgressBar, "progress", 0).setDuration(10);
                animationUpWomen.setInterpolator(new DecelerateInterpolator());
                animationUpWomen.start();

                ObjectAnimator animationUpOther = ObjectAnimator.ofInt(resultUpOtherProgressBar, "progress", 0).setDuration(10);
                animationUpOther.setInterpolator(new DecelerateInterpolator());
                animationUpOther.start();
            }
        });
        // Marks the rating as given, both in the field and in "r", which stops later prompts, then
        // opens the store page for this package. returnedFromRateMarket lets onRestart put the
        // results panel back when the user returns.
        rateRtsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                returnedFromRateMarket = true;
                rateStatus = 1;
                SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("r", 1);
                prefsEditor.apply();

                Uri uri = Uri.parse("market://details?id=net.belrivan.belrivan");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the slideshow and the loading dots started in onCreate.
        gradientBackground.stop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * onRestart runs when the stopped activity comes back to the front, such as after the store
     * page. Only a return from the rating panel's store link changes the panels; other restarts
     * leave the screen as it was.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (returnedFromRateMarket) {
            returnedFromRateMarket = false;
            if (findViewById(R.id.linearLayoutUpOrDownResultRTS).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutUpOrDownResultRTS).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each call starts a fresh LoadPeopleTask, since a task instance runs once and carries its own
     * resultCode. Offline it only shows a short toast, and a later retry or next-person tap tries
     * again.
     */
    private void loadPeople() {
        if (isOnline()) {
            new LoadPeopleTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only that some network is active, not that the server can be reached.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * fetchPeople runs on a background thread and writes into the shared queue arrays, under the
     * activity's lock, and votedPeopleList. onPeopleLoaded runs on the UI thread and reads them. resultCode belongs to
     * each task instance, so every execute needs a new LoadPeopleTask.
     */
    class LoadPeopleTask extends AsyncTask<String, Void, String> {

        /**
         * Result code from the server's "result" field. It stays 0 when the request or parsing
         * fails before that field is read, and onPeopleLoaded then does nothing.
         */
        int resultCode = 0;

        /**
         * Counts free slots, posts the request and fills free slots from the reply. For example,
         * with nopLimit 5 and ids [A,B,"","",""] it asks for 3 people. Exceptions are caught here
         * and end the fill early, keeping whatever slots were already filled.
         */
        protected String fetchPeople(String... params) {
            try {
                JSONObject jsonObjSend = new JSONObject();

                int nop = 0;
                for (int i = 0; i < MainActivity.nopLimit; i++) {
                    if (personIds[i].equalsIgnoreCase("")) nop++;
                }

                // number tells the server how many people to send; when every slot is taken it is
                // 0. voted_people carries votedPeopleList, so ids already shown or queued are
                // listed along with the voted ones.
                jsonObjSend.accumulate("user_id", userId);
                jsonObjSend.accumulate("show_men_women_both", showMenWomenBoth);
                jsonObjSend.accumulate("show_type", showType);
                jsonObjSend.accumulate("voted_people", votedPeopleList);
                jsonObjSend.accumulate("number", nop);

                String json = jsonObjSend.toString();

                // The request has a JSON body with JSON accept and content-type headers; the reply
                // is read line by line and the lines are joined without separators before being
                // parsed as one JSON object.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://voting-service.example/a_get_multiple_people.php");

                StringEntity se = new StringEntity(json, "utf-8");
                httpPost.setEntity(se);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream is = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, Charset.forName("utf-8")), 8);
                String line = null;
                String jsonObject = "";
                while ((line = reader.readLine()) != null) {
                    jsonObject += line;
                }

                is.close();

                JSONObject json_data = new JSONObject(jsonObject);

                // Only result 1 makes the reply fill the queue; any other value leaves the slots
                // untouched.
                resultCode = json_data.getInt("result");
                if (resultCode == 1) {
                    JSONArray jArray = json_data.getJSONArray("people");

                    // The queue is filled under the activity's lock, so a next-person shift on the
                    // UI thread never runs half-way through a fill.
                    synchronized (Vote.this) {
                        // Each person from the reply goes into the first free slot. If a slot
                        // before that one already holds the same id, the person is skipped; if no
                        // slot is free, the person is dropped. Example: slots [A,"",""] and reply
                        // [A,C] leave A skipped and C placed in slot 1.
                        for(int i = 0; i < jArray.length(); i++){
                            JSONObject json_data_people = jArray.getJSONObject(i);

                            String newPersonId = json_data_people.getString("person_id");
                            boolean usedAlready = false;

                            for (int j = 0; j < MainActivity.nopLimit; j++) {
                                if (!personIds[j].equalsIgnoreCase("")) continue;

                                if (j > 0) {
                                    usedAlready = false;
                                    for (int k = 0; k < j; k++) {
                                        if (personIds[k].equalsIgnoreCase(newPersonId)) {
                                            usedAlready = true;
                                            break;
                                        }
                                    }
                                    if (usedAlready) break;
                                }

                                personIds[j] = json_data_people.getString("person_id");
                                personNumbers[j] = json_data_people.getString("person_number");
                                personNames[j] = json_data_people.getString("name");
                                personImageUrls[j] = json_data_people.getString("url_image");
                                upTotals[j] = json_data_people.getInt("up_total");
                                upMenCounts[j] = json_data_people.getInt("up_men");
                                upWomenCounts[j] = json_data_people.getInt("up_women");
                                upOtherCounts[j] = json_data_people.getInt("up_other");
                                downTotals[j] = json_data_people.getInt("down_total");
                                downMenCounts[j] = json_data_people.getInt("down_men");
                                downWomenCounts[j] = json_data_people.getInt("down_women");
                                downOtherCounts[j] = json_data_people.getInt("down_other");

                                // Every placed id is appended to votedPeopleList, so the next
                                // request excludes it even though no vote was cast. The plain and
                                // encrypted lists are not touched here.
                                if (votedPeopleList.equalsIgnoreCase("")) votedPeopleList = newPersonId;
                                else votedPeopleList = votedPeopleList + "," + newPersonId;

                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // json error
            } catch (IOException e) {
                // io error
            }
            // Nothing is returned; onPeopleLoaded works from resultCode and the shared arrays
            // instead.
            return null;
        }

        /**
         * Fills the screen from slot 0 only when the reply succeeded and nothing is shown yet.
         * When a person is already on screen, the new people just wait in their slots for the next
         * shift.
         */
        protected void onPeopleLoaded(String s) {
            if (resultCode == 1 && !peopleLoaded) {
                peopleLoaded = true;
                personId = personIds[0];
                personNumber = personNumbers[0];
                personName = personNames[0];
                personImageUrl = personImageUrls[0];
                upTotal = upTotals[0];
                upMen = upMenCounts[0];
                upWomen = upWomenCounts[0];
                upOther = upOtherCounts[0];
                downTotal = downTotals[0];
                downMen = downMenCounts[0];
                downWomen = downWomenCounts[0];
                downOther = downOtherCounts[0];

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                }

                Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(upOrDownImage);
                Picasso.with(getApplicationContext()).load(personImageUrl).placeholder(R.drawable.placeholder).into(resultImage);
                upOrDownNameView.setText(personName);
                resultNameView.setText(personName);
                resultPersonNumberView.setText("(" + personNumber + ")");

                if (MainActivity.nopLimit > 1 && !personImageUrls[1].equalsIgnoreCase(""))
                    Picasso.with(getApplicationContext()).load(personImageUrls[1]).into(nextImage);
                if (MainActivity.nopLimit > 2 && !personImageUrls[2].equalsIgnoreCase(""))
                    Picasso.with(getApplicationContext()).load(personImageUrls[2]).into(nextNextImage);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchPeople(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onPeopleLoaded(result);
        }
    }

    /**
     * Sends a single vote for the person and direction as they were when the task was created, so
     * a next-person tap before it runs does not move the vote. The response is read to the end but
     * not used, and there is no onPostExecute, so a failed send leaves no trace on screen.
     */
    class VoteTask extends AsyncTask<String, Void, String> {
        /**
         * These finals are set when the task object is created, which is why the vote buttons set
         * upOrDown before calling submitVote.
         */
        private final String votedUpOrDown = upOrDown;
        private final String votedPersonId = personId;

        protected String sendVote(String... params) {
            try {
                JSONObject jsonObjSend = new JSONObject();

                jsonObjSend.accumulate("user_id", userId);
                jsonObjSend.accumulate("up_or_down", votedUpOrDown);
                jsonObjSend.accumulate("person_id", votedPersonId);
                // gender is sent as the word built in onCreate, so the server receives "men",
                // "women", "other" or the raw stored value.
                jsonObjSend.accumulate("gender", "" + gender);

                String json = jsonObjSend.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://voting-service.example/a_vote.php");

                StringEntity se = new StringEntity(json, "utf-8");
                httpPost.setEntity(se);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream is = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, Charset.forName("utf-8")), 8);
                String line = null;
                String jsonObject = "";
                while ((line = reader.readLine()) != null) {
                    jsonObject += line;
                }

                is.close();
            } catch (JSONException e) {
                // json error
            } catch (IOException e) {
                // io error
            }
            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return sendVote(params);
        }
    }

    /**
     * Starts loading an interstitial for later next-person taps, then picks the inline ad. With
     * showNativeVote 1 a native ad is tried first, then the banner, then one more native try;
     * otherwise the banner goes first, with a native and then a banner fallback only if
     * showNativeVote is 1 when the banner fails. Each container is made visible only while the
     * banner adView is still gone, so whichever loads first is the one shown.
     */
    private void loadAds() {
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);

        adView = (AdView) findViewById(R.id.adView);

        if (MainActivity.showNativeVote == 1) {

            // showNativeVoteBanner picks the layout: 1 uses the layout with body text, filled by
            // populateAdWithBody; any other value uses the icon layout filled by
            // populateAdWithIcon.
            AdLoader.Builder builder = new AdLoader.Builder(Vote.this, "YOUR_NATIVE_AD_UNIT_ID");
            if (MainActivity.showNativeVoteBanner == 1) {
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        // The local adView is the inflated native ad view and shadows the banner
                        // field of the same name inside this listener. The frame is emptied first
                        // so a later load replaces the old ad instead of stacking on it.
                        FrameLayout frameLayout =
                                (FrameLayout) findViewById(R.id.fl_adplaceholder);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified_b, null);
                        populateAdWithBody(nativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            } else {
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        FrameLayout frameLayout =
                                (FrameLayout) findViewById(R.id.fl_adplaceholder);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified, null);
                        populateAdWithIcon(nativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            }

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The native frame is shown only while the banner is gone, so a banner that
                    // loaded earlier keeps its place and this code does not show both together.
                    if (adView.getVisibility() == View.GONE) {
                        if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The native ad failed, so the banner is tried next. Its listener shows it
                    // only if neither the banner nor the native frame is visible yet.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adView.getVisibility() == View.GONE) {
                                if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                    adView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // The banner failed too, so one more native request is made with the
                            // same layout choice. This last attempt has no failure listener, so
                            // another failure leaves both ad areas as they are.
                            AdLoader.Builder builder2 = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                            if (MainActivity.showNativeVoteBanner == 1) {
                                builder2.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                        FrameLayout frameLayout =
                                                (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                                .inflate(R.layout.ad_unified_b, null);
                                        populateAdWithBody(nativeAd, adView);
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(adView);
                                    }
                                });
                            } else {
                                builder2.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                        FrameLayout frameLayout =
                                                (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                                .inflate(R.layout.ad_unified, null);
                                        populateAdWithIcon(nativeAd, adView);
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(adView);
                                    }
                                });
                            }
                            builder2.withAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    if (adView.getVisibility() == View.GONE) {
                                        if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                            findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }).build().loadAd(new AdRequest.Builder().build());
                        }
                    });
                }
            }).build();
            // The native request starts here; everything above only configures the loader and its
            // fallbacks.
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            // Banner-first path, taken when showNativeVote is not 1 at load time.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adView.getVisibility() == View.GONE) {
                        if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The flag is read again when the banner fails, so the native fallback runs
                    // only if showNativeVote is 1 by then.
                    if (MainActivity.showNativeVote == 1) {
                        AdLoader.Builder builder2 = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                        if (MainActivity.showNativeVoteBanner == 1) {
                            builder2.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_b, null);
                                    populateAdWithBody(nativeAd, adView);
                                    frameLayout.removeAllViews();
                                    frameLayout.addView(adView);
                                }
                            });
                        } else {
                            builder2.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                                    populateAdWithIcon(nativeAd, adView);
                                    frameLayout.removeAllViews();
                                    frameLayout.addView(adView);
                                }
                            });
                        }
                        builder2.withAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (adView.getVisibility() == View.GONE) {
                                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                        findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // The native fallback failed, so the banner gets one more request,
                                // with no failure listener after it.
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        if (adView.getVisibility() == View.GONE) {
                                            if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                                adView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }).build().loadAd(new AdRequest.Builder().build());
                    }
                }
            });
        }
    }

    /**
     * Binds a native ad to the icon layout: registers the headline, call-to-action and icon views
     * with the ad view, fills them, and calls setNativeAd last so the SDK sees views that are
     * already registered and filled. The font is loaded from assets on every call.
     */
    private void populateAdWithIcon(UnifiedNativeAd nativeAd,
                                    UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attributionView = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        Button ctaButton = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        attributionView.setTypeface(font);
        headlineView.setTypeface(font);
        ctaButton.setTypeface(font);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // When nativeAd.getIcon() returns null the icon view is hidden. Otherwise it is filled from
        // getIcon().getDrawable() and made visible again, in case it was hidden before.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Same as populateAdWithIcon with an extra body text view for the body layout; the body view
     * is registered and filled before setNativeAd like the others.
     */
    private void populateAdWithBody(UnifiedNativeAd nativeAd,
                                    UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attributionView = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        TextView bodyView = (TextView) adView.findViewById(R.id.ad_body);
        Button ctaButton = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        attributionView.setTypeface(font);
        headlineView.setTypeface(font);
        bodyView.setTypeface(font);
        ctaButton.setTypeface(font);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Same icon handling as in the icon layout: hidden when the ad has no icon, shown again
        // otherwise.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Offline, the vote is not queued or retried; only the local counts and the stored voted list
     * record it.
     */
    private void submitVote() {
        if (isOnline()) {
            new VoteTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the results panel for the person on screen, built from the current-person fields. The
     * up share uses integer division, so it rounds down and the down share is its complement: 1 up
     * and 2 down give 100 / 3 = 33% and 67%, and 3 up and 1 down give 75% and 25%.
     */
    private void updateResults() {
        int resultUpPercent = 0;

        if (upTotal + downTotal > 0) {
            resultUpPercent = (upTotal * 100) / (upTotal + downTotal);
        }

        String votesTotal = " Votes";
        String votesUp = " Votes";
        String votesDown = " Votes";

        // A count of exactly 1 takes the singular " Vote"; 0 and anything above 1 keep " Votes".
        if ((upTotal + downTotal) == 1) {
            votesTotal = " Vote";
        }

        if (upTotal == 1) {
            votesUp = " Vote";
        }

        if (downTotal == 1) {
            votesDown = " Vote";
        }

        // The up percentage appears twice: on the main bar label and in the up summary line.
        resultUpPercentView.setText(resultUpPercent + "%");
        totalVotesView.setText((upTotal + downTotal) + votesTotal);
        resultWouldUpView.setText(resultUpPercent + "% voted");
        resultWouldUpDetailsView.setText(upTotal + votesUp + "\n"
                + upMen + " Men" + "\n"
                + upWomen + " Women" + "\n"
                + upOther + " Other" + "\n");

        // With no votes the down text gets its own wording; the general form would show 100 - 0 =
        // 100% for a person nobody voted on.
        if ((upTotal + downTotal) == 0) {
            resultWouldDownView.setText("0% voted DOWN");
        } else {
            resultWouldDownView.setText((100 - resultUpPercent) + "% voted");
        }
        resultWouldDownDetailsView.setText(downTotal + votesDown + "\n"
                + downMen + " Men" + "\n"
                + downWomen + " Women" + "\n"
                + downOther + " Other" + "\n");

        // Each gender bar is that gender's up share of its own votes: 2 up and 3 down among men
        // gives 200 / 5 = 40%. A gender with no votes shows 0% instead of dividing by zero.
        int upMenPercent = 0;
        if (upMen + downMen > 0) {
            upMenPercent = (upMen * 100) / (upMen + downMen);
        }

        int upWomenPercent = 0;
        if (upWomen + downWomen > 0) {
            upWomenPercent = (upWomen * 100) / (upWomen + downWomen);
        }

        int upOtherPercent = 0;
        if (upOther + downOther > 0) {
            upOtherPercent = (upOther * 100) / (upOther + downOther);
        }

        resultUpMenPercentView.setText(upMenPercent + "%");
        resultUpWomenPercentView.setText(upWomenPercent + "%");
        resultUpOtherPercentView.setText(upOtherPercent + "%");

        // Per-gender totals count both directions, so 2 up and 3 down among women shows 5.
        totalVotesMenView.setText((upMen + downMen) + "\n" + "Men");
        totalVotesWomenView.setText((upWomen + downWomen) + "\n" + "Women");
        totalVotesOtherView.setText((upOther + downOther) + "\n" + "Other");

        // Swaps the voting panel for the results panel.
        if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.GONE);
        }

        if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.VISIBLE);
        }

        // Each bar animates to its percentage over 2 s on a decelerating curve, starting from
        // where the last next-person reset left it.
        ObjectAnimator animationUp = ObjectAnimator.ofInt(resultUpProgressBar, "progress", resultUpPercent).setDuration(2000);
        animationUp.setInterpolator(new DecelerateInterpolator());
        animationUp.start();

        ObjectAnimator animationUpMen = ObjectAnimator.ofInt(resultUpMenProgressBar, "progress", upMenPercent).setDuration(2000);
        animationUpMen.setInterpolator(new DecelerateInterpolator());
        animationUpMen.start();

        ObjectAnimator animationUpWomen = ObjectAnimator.ofInt(resultUpWomenProgressBar, "progress", upWomenPercent).setDuration(2000);
        animationUpWomen.setInterpolator(new DecelerateInterpolator());
        animationUpWomen.start();

        ObjectAnimator animationUpOther = ObjectAnimator.ofInt(resultUpOtherProgressBar, "progress", upOtherPercent).setDuration(2000);
        animationUpOther.setInterpolator(new DecelerateInterpolator());
        animationUpOther.start();
    }

    /**
     * Counts a vote toward the rating prompt and shows one when due. At rateStatus 1 or 2 it
     * returns at once, leaving voteCount and "spc" unchanged. With showRateEvery 5, for example,
     * votes one to four only save the growing count, and the fifth shows a prompt and resets the
     * count to 0.
     */
    private void showRatePromptIfDue() {
        if (rateStatus == 1 || rateStatus == 2) return;

        voteCount++;
        if (voteCount >= MainActivity.showRateEvery) {
            // showLimit counts due prompts across screens: each time it reaches showRateSiteEvery,
            // the in-page rating panel is used and showLimit resets to 0, and the other due
            // prompts open a dialog, the star one when showRateSwitch is 1.
            MainActivity.showLimit++;
            if (MainActivity.showLimit == MainActivity.showRateSiteEvery) {
                MainActivity.showLimit = 0;

                rtsView.setText(MainActivity.rateSiteMessage);

                // These five stars belong to the in-page rating panel of this activity's layout
                // and are all drawn gold; the dialog's stars with the same ids live in the
                // dialog's own layout.
                final ImageButton s1 = (ImageButton) findViewById(R.id.imageButtonStar1);
                final ImageButton s2 = (ImageButton) findViewById(R.id.imageButtonStar2);
                final ImageButton s3 = (ImageButton) findViewById(R.id.imageButtonStar3);
                final ImageButton s4 = (ImageButton) findViewById(R.id.imageButtonStar4);
                final ImageButton s5 = (ImageButton) findViewById(R.id.imageButtonStar5);
                s1.setImageResource(R.drawable.ic_star_white_24dp);
                s2.setImageResource(R.drawable.ic_star_white_24dp);
                s3.setImageResource(R.drawable.ic_star_white_24dp);
                s4.setImageResource(R.drawable.ic_star_white_24dp);
                s5.setImageResource(R.drawable.ic_star_white_24dp);
                s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                s2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                s3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                s4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                s5.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);

                // Hides both the voting and results panels so the rating panel stands alone; its
                // buttons then either open the store page or move to the next person.
                if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutUpOrDownResultRTS).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutUpOrDownResultRTS).setVisibility(View.VISIBLE);
                }
            } else {
                if (MainActivity.showRateSwitch == 1) {
                    new RateStarsDialog(Vote.this).show();
                } else {
                    new RateDialog(Vote.this).show();
                }
            }

            // Both branches write the count to "spc": 0 after a prompt, the running count
            // otherwise.
            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", 0);
            prefsEditor.apply();

            voteCount = 0;
        } else {
            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", voteCount);
            prefsEditor.apply();
        }
    }

    /**
     * Dialog asking for a one-to-five star rating. Rating or declining ends future prompts through
     * rateStatus; Later sets 3, which lets showRatePromptIfDue keep prompting.
     */
    private class RateStarsDialog extends Dialog {

        private RateStarsDialog(Activity context) {
            super(context);
        }

        /**
         * Stars chosen so far, 0 until a star is tapped; Rate refuses to close the dialog while it
         * is 0.
         */
        int selectedStars = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate_stars);

            Button buttonRate = (Button)findViewById(R.id.buttonRate);
            Button buttonNo = (Button)findViewById(R.id.buttonNo);
            Button buttonLater = (Button)findViewById(R.id.buttonLater);
            final ImageButton s1 = (ImageButton) findViewById(R.id.imageButtonStar1);
            final ImageButton s2 = (ImageButton) findViewById(R.id.imageButtonStar2);
            final ImageButton s3 = (ImageButton) findViewById(R.id.imageButtonStar3);
            final ImageButton s4 = (ImageButton) findViewById(R.id.imageButtonStar4);
            final ImageButton s5 = (ImageButton) findViewById(R.id.imageButtonStar5);

            // All stars start grey; tapping star n paints stars 1 to n gold and the rest grey, and
            // records n in selectedStars.
            s1.setImageResource(R.drawable.ic_star_grey600_48dp);
            s2.setImageResource(R.drawable.ic_star_grey600_48dp);
            s3.setImageResource(R.drawable.ic_star_grey600_48dp);
            s4.setImageResource(R.drawable.ic_star_grey600_48dp);
            s5.setImageResource(R.drawable.ic_star_grey600_48dp);

            s1.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            s2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            s3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            s4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            s5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTypeface(font);

            buttonRate.setTypeface(font);
            buttonNo.setTypeface(font);
            buttonLater.setTypeface(font);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Five stars lead to the store page; one to four only thank the user. Both
                    // paths store 1 in "r", so prompts stop either way.
                    if (selectedStars > 0) {
                        if (selectedStars == 5) {
                            Toast.makeText(getApplicationContext(), "Rate us on Google Play", Toast.LENGTH_SHORT).show();
                            rateStatus = 1;
                            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putInt("r", 1);
                            prefsEditor.apply();

                            Uri uri = Uri.parse("market://details?id=net.belrivan.belrivan");
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goToMarket);
                        } else {
                            Toast.makeText(getApplicationContext(), "Thank you for your rating!", Toast.LENGTH_SHORT).show();
                            rateStatus = 1;
                            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putInt("r", 1);
                            prefsEditor.apply();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please select number of stars.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // No stores 2 in "r", which also stops later prompts.
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rateStatus = 2;
                    SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("r", 2);
                    prefsEditor.apply();
                    dismiss();
                }
            });
            // Later stores 3; prompting goes on once enough further votes are counted.
            buttonLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rateStatus = 3;
                    SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("r", 3);
                    prefsEditor.apply();
                    dismiss();
                }
            });

            s1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 1;
                }
            });
            s2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 2;
                }
            });
            s3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    s5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 3;
                }
            });
            s4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 4;
                }
            });
            s5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    s1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    s5.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 5;
                }
            });
        }
    }

    /**
     * Plain rating dialog without stars, used when showRateSwitch is not 1. Its three buttons set
     * rateStatus and "r" to 1, 2 or 3 as in RateStarsDialog, except that Rate always opens the
     * store page.
     */
    private class RateDialog extends Dialog {

        private RateDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);

            Button buttonRate = (Button)findViewById(R.id.buttonRate);
            Button buttonNo = (Button)findViewById(R.id.buttonNo);
            Button buttonLater = (Button)findViewById(R.id.buttonLater);

            // The title and buttons use the Regular face and the body text uses the Light face.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);
            textViewTitle.setTypeface(fontRegular);
            textViewText.setTypeface(font);
            buttonRate.setTypeface(fontRegular);
            buttonNo.setTypeface(fontRegular);
            buttonLater.setTypeface(fontRegular);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rateStatus = 1;
                    SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("r", 1);
                    prefsEditor.apply();

                    Uri uri = Uri.parse("market://details?id=net.belrivan.belrivan");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);

                    dismiss();
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rateStatus = 2;
                    SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("r", 2);
                    prefsEditor.apply();
                    dismiss();
                }
            });
            buttonLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rateStatus = 3;
                    SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("r", 3);
                    prefsEditor.apply();
                    dismiss();
                }
            });
        }
    }
}
