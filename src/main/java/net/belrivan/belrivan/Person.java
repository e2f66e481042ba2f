/*
 * Shows one person looked up by a number, lets the user vote them up or down, and displays the
 * vote tallies split into men, women and other, with ads placed around the content. onCreate reads
 * the stored user id, gender and encrypted list of voted ids from SharedPreferences. It then
 * either asks for a number through PersonNumberDialog or starts LoadPersonTask at once.
 * LoadPersonTask posts the number to the server, fills the count fields and, in onPostExecute,
 * switches which panel is visible. The vote buttons update the counts locally, store the voted id,
 * redraw through updateVoteResults and then send the vote with VoteTask. The panels (loading,
 * gender picker, invalid number, voting, results) share visibility state, and the fields
 * personLoaded, invalidNumber and gender decide which one is revealed.
 */
package net.belrivan.belrivan;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Person extends Activity {

    /**
     * Random UUID created on first launch and stored under key "u". It is sent with both the load
     * and the vote request.
     */
    private String userId = "";
    /**
     * Stored in preferences as the single letter "m", "w" or "o", but held here as "men", "women"
     * or "other", because that word is what the vote buttons match and what VoteTask sends. It
     * stays empty until the user picks one.
     */
    private String gender = "";
    /**
     * Holds "up" or "down". It is filled from the server's "up_or_down" field on load and
     * overwritten by a vote button. VoteTask sends it, and it is passed to Comments.
     */
    private String upOrDown = "";
    /**
     * Server id of the loaded person. It is appended to votedIds when voting and sent in the vote
     * request.
     */
    private String personId = "";
    private String personName = "";
    private String imageUrl = "";
    /**
     * The eight counters come from the server on load. A vote click then adds one to a total and
     * to at most one gender bucket, so the results screen shows the new vote without reloading.
     */
    private int upTotal = 0;
    private int upMen = 0;
    private int upWomen = 0;
    private int upOther = 0;
    private int downTotal = 0;
    private int downMen = 0;
    private int downWomen = 0;
    private int downOther = 0;
    /**
     * Number typed in the dialog or passed as the "personNumber" extra. The dialog only accepts 1
     * to 10 characters.
     */
    private String personNumber = "";
    /**
     * AESCrypt ciphertext of votedIds, as stored under preference key "vup".
     */
    private String encryptedVotedIds = "";
    /**
     * Comma-separated ids of people voted on from this device. Whether the current person was
     * already voted on comes from the server's "already_voted" field, not from this list.
     */
    private String votedIds = "";

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ProgressBar upProgressBar;
    private ProgressBar upMenProgressBar;
    private ProgressBar upWomenProgressBar;
    private ProgressBar upOtherProgressBar;

    private TextView nameUpOrDown;
    private TextView nameUpOrDownResult;
    private TextView personNumberResult;
    private TextView upPercentText;
    private TextView upMenPercentText;
    private TextView upWomenPercentText;
    private TextView upOtherPercentText;
    private TextView wouldUpText;
    private TextView wouldUpDetails;
    private TextView wouldDownText;
    private TextView wouldDownDetails;
    private TextView totalVotesText;
    private TextView totalMenText;
    private TextView totalWomenText;
    private TextView totalOtherText;

    private ImageView upOrDownImage;
    private ImageView upOrDownResultImage;

    private Typeface lightFont;
    private Typeface regularFont;

    /**
     * Step of the loading-dots loop. It cycles 0 to 4, where 0 clears all dots and 1 to 4 fill one
     * more dot each.
     */
    private int loadingDotIndex = 0;
    /**
     * Runs the self-reposting dot loop on the main thread; onDestroy clears it.
     */
    private final Handler handler = new Handler();
    /**
     * Set once LoadPersonTask succeeds, so a gender chosen afterwards reveals the voting panel
     * instead of the loading panel.
     */
    private boolean personLoaded = false;
    /**
     * Set when the server reports no match (result 0), so a gender chosen afterwards reveals the
     * invalid-number panel.
     */
    private boolean invalidNumber = false;

    private BackgroundSlideshow gradientBackground;

    private AdView adView;

    /**
     * Created and preloaded in loadAds. It is replaced by a fresh, loading instance after each
     * show in updateVoteResults.
     */
    private InterstitialAd interstitialAd;

    /**
     * Called only after the caller has already changed the local counts and saved the voted id.
     * When offline, only a toast appears and the vote is not kept for a later send.
     */
    private void sendVote() {
        if (isNetworkAvailable()) {
            new VoteTask().execute(new String[0]);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the native ad layout that has no body text: headline, call-to-action button and
     * optional icon. The asset views are registered and filled first, and setNativeAd is called
     * last so the ad is bound to views that already hold its content.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attributionView = adView.findViewById(R.id.ad_attribution);
        TextView headlineView = adView.findViewById(R.id.ad_headline);
        Button ctaButton = adView.findViewById(R.id.ad_call_to_action);
        // The font is loaded from assets on every call; this local variable shadows the lightFont
        // field.
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        attributionView.setTypeface(lightFont);
        headlineView.setTypeface(lightFont);
        ctaButton.setTypeface(lightFont);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // The icon is optional in a native ad. GONE collapses its space instead of leaving an
        // empty image area.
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
     * Redraws the results panel from the eight counters and swaps the voting panel for the results
     * panel. Percentages use integer division and so are truncated. For example, 2 up and 1 down
     * gives 200/3 = 66% up, and the down side is shown as 100 - 66 = 34%, so the two always sum to
     * 100. It also advances the shared interstitial counter and animates the four UP bars. The
     * vote buttons call it, and so does the Next button for people already voted on.
     */
    private void updateVoteResults() {
        int upTotalPercent, upMenPercent, upWomenPercent, upOtherPercent;
        // Guards the division when nobody has voted; the UP share is then shown as 0%.
        if (upTotal + downTotal > 0) {
            upTotalPercent = (upTotal * 100) / (upTotal + downTotal);
        } else {
            upTotalPercent = 0;
        }
        String votes = " Votes";
        String votesWouldUp = " Votes";
        String votesWouldDown = " Votes";
        // Chooses singular or plural per label. For example, 1 total vote shows "1 Vote", and 0 or
        // 2 show "Votes".
        if (upTotal + downTotal == 1) {
            votes = " Vote";
        }
        if (upTotal == 1) {
            votesWouldUp = " Vote";
        }
        if (downTotal == 1) {
            votesWouldDown = " Vote";
        }
        upPercentText.setText(upTotalPercent + "%");
        totalVotesText.setText(upTotal + downTotal + votes);
        wouldUpText.setText(upTotalPercent + "% voted");
        wouldUpDetails.setText(upTotal + votesWouldUp + "\n" + upMen + " Men\n" + upWomen + " Women\n" + upOther + " Other\n");
        // With no votes the general formula would print 100% for DOWN, so the zero case gets fixed
        // text instead.
        if (upTotal + downTotal == 0) {
            wouldDownText.setText("0% voted DOWN");
        } else {
            wouldDownText.setText((100 - upTotalPercent) + "% voted");
        }
        wouldDownDetails.setText(downTotal + votesWouldDown + "\n" + downMen + " Men\n" + downWomen + " Women\n" + downOther + " Other\n");
        // Each gender bar is the UP share within that gender's own total. The three bars are
        // independent and need not average to the overall bar. For example, 3 up and 1 down among
        // men gives 75%.
        if (upMen + downMen > 0) {
            upMenPercent = (upMen * 100) / (upMen + downMen);
        } else {
            upMenPercent = 0;
        }
        if (upWomen + downWomen > 0) {
            upWomenPercent = (upWomen * 100) / (upWomen + downWomen);
        } else {
            upWomenPercent = 0;
        }
        if (upOther + downOther > 0) {
            upOtherPercent = (upOther * 100) / (upOther + downOther);
        } else {
            upOtherPercent = 0;
        }
        upMenPercentText.setText(upMenPercent + "%");
        upWomenPercentText.setText(upWomenPercent + "%");
        upOtherPercentText.setText(upOtherPercent + "%");
        totalMenText.setText((upMen + downMen) + "\nMen");
        totalWomenText.setText((upWomen + downWomen) + "\nWomen");
        totalOtherText.setText((upOther + downOther) + "\nOther");
        // Hides the voting panel and shows the results panel. The checks keep the call harmless
        // when the results are already showing.
        if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.GONE);
        }
        if (findViewById(R.id.linearLayoutUpOrDownResult).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutUpOrDownResult).setVisibility(View.VISIBLE);
        }

        // MainActivity's static counter counts result views across activities. An interstitial is
        // due when the counter equals showInterstitialFirst or showInterstitialEvery. Both the
        // counter and the first threshold then drop to 0, so later ads come only at the "every"
        // interval. For example, with first = 1 and every = 3, the first result view shows an ad
        // and then every third view does.
        MainActivity.showCounter++;
        if (MainActivity.showInterstitialFirst == MainActivity.showCounter || MainActivity.showInterstitialEvery == MainActivity.showCounter) {
            MainActivity.showInterstitialFirst = 0;
            MainActivity.showCounter = 0;
            // If the preloaded ad is ready it shows at once. Otherwise a new one is requested and
            // shown as soon as it loads, and another is then preloaded for the next time.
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
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                });
            }
        }

        // Animates each bar from its current progress to the new percentage over 2000 ms, slowing
        // toward the end.
        ObjectAnimator animationUp = ObjectAnimator.ofInt(upProgressBar, "progress", upTotalPercent).setDuration(2000);
        animationUp.setInterpolator(new DecelerateInterpolator());
        animationUp.start();
        ObjectAnimator animationUpMen = ObjectAnimator.ofInt(upMenProgressBar, "progress", upMenPercent).setDuration(2000);
        animationUpMen.setInterpolator(new DecelerateInterpolator());
        animationUpMen.start();
        ObjectAnimator animationUpWomen = ObjectAnimator.ofInt(upWomenProgressBar, "progress", upWomenPercent).setDuration(2000);
        animationUpWomen.setInterpolator(new DecelerateInterpolator());
        animationUpWomen.start();
        ObjectAnimator animationUpOther = ObjectAnimator.ofInt(upOtherProgressBar, "progress", upOtherPercent).setDuration(2000);
        animationUpOther.setInterpolator(new DecelerateInterpolator());
        animationUpOther.start();
    }

    /**
     * Same binding as populateAdView plus the body text view. It is used with the ad_unified_b
     * layout when MainActivity.showNativeVoteBanner is 1.
     */
    private void populateAdViewWithBody(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attributionView = adView.findViewById(R.id.ad_attribution);
        TextView headlineView = adView.findViewById(R.id.ad_headline);
        TextView bodyView = adView.findViewById(R.id.ad_body);
        Button ctaButton = adView.findViewById(R.id.ad_call_to_action);
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        attributionView.setTypeface(lightFont);
        headlineView.setTypeface(lightFont);
        bodyView.setTypeface(lightFont);
        ctaButton.setTypeface(lightFont);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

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
     * Preloads the interstitial and then fills the bottom ad slot. The slot is either a native ad
     * in fl_adplaceholder or the adView banner, chosen by MainActivity.showNativeVote. Whichever
     * is tried first falls back to the other when it fails to load. Each container is made visible
     * only while both containers are still GONE, so at most one of them ends up shown. Needs
     * setContentView to have run, since it looks up views.
     */
    private void loadAds() {
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);

        adView = findViewById(R.id.adView);
        // Native-first path. showNativeVoteBanner picks the layout with body text (ad_unified_b)
        // or without it (ad_unified).
        if (MainActivity.showNativeVote == 1) {
            AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
            if (MainActivity.showNativeVoteBanner == 1) {
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        FrameLayout frameLayout =
                                findViewById(R.id.fl_adplaceholder);
                        // Inflated without a parent and then placed as the only child of the
                        // placeholder. removeAllViews drops any earlier ad.
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified_b, null);
                        populateAdViewWithBody(nativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            } else {
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        FrameLayout frameLayout =
                                findViewById(R.id.fl_adplaceholder);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified, null);
                        populateAdView(nativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            }
            // When the native ad fails, the banner is loaded instead. If the banner also fails, a
            // second native request is made, and that request has no further fallback.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdRequest bannerAdRequest = new AdRequest.Builder().build();
                    adView.loadAd(bannerAdRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Uses the application context because this code runs inside a
                            // listener callback, where "this" is the listener.
                            AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                            if (MainActivity.showNativeVoteBanner == 1) {
                                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                        FrameLayout frameLayout =
                                                findViewById(R.id.fl_adplaceholder);
                                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                                .inflate(R.layout.ad_unified_b, null);
                                        populateAdViewWithBody(nativeAd, adView);
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(adView);
                                    }
                                });
                            } else {
                                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                        FrameLayout frameLayout =
                                                findViewById(R.id.fl_adplaceholder);
                                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                                .inflate(R.layout.ad_unified, null);
                                        populateAdView(nativeAd, adView);
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(adView);
                                    }
                                });
                            }
                            AdListener adListener = new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    // Shows the placeholder only if the banner has not already
                                    // been made visible by an earlier callback.
                                    if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                        findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                    }
                                }
                            };
                            // Builds the loader with both the ad callback and the visibility
                            // listener and starts the request.
                            builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
                        }

                        @Override
                        public void onAdLoaded() {
                            if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void onAdLoaded() {
                    // Reveals the native container on first success, unless the banner already
                    // took the slot.
                    if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                    }
                }
            };
            // Starts the first native request; the results arrive in the listeners above.
            builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
        } else {
            // Banner-first path. If the banner fails, a native ad is tried, but only when
            // showNativeVote is 1 at the time of the failure. The native failure then retries the
            // banner once.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Reveals the banner only when neither container is showing yet.
                    if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (MainActivity.showNativeVote == 1) {
                        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                        if (MainActivity.showNativeVoteBanner == 1) {
                            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    FrameLayout frameLayout =
                                            findViewById(R.id.fl_adplaceholder);
                                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(R.layout.ad_unified_b, null);
                                    populateAdViewWithBody(nativeAd, adView);
                                    frameLayout.removeAllViews();
                                    frameLayout.addView(adView);
                                }
                            });
                        } else {
                            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    FrameLayout frameLayout =
                                            findViewById(R.id.fl_adplaceholder);
                                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(R.layout.ad_unified, null);
                                    populateAdView(nativeAd, adView);
                                    frameLayout.removeAllViews();
                                    frameLayout.addView(adView);
                                }
                            });
                        }
                        AdListener adListener = new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                    findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Last fallback in this chain: the banner is requested again with
                                // a listener that only reveals it.
                                AdRequest bannerAdRequest = new AdRequest.Builder().build();
                                adView.loadAd(bannerAdRequest);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        if (adView.getVisibility() == View.GONE && findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        };
                        builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
                    }
                }
            };
            adView.setAdListener(adListener);
        }
    }

    /**
     * Returns true whenever the system reports an active network. It does not check whether that
     * network is actually connected or can reach the server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Builds the screen: ads, shuffled gradient background, stored identity and gender, then the
     * person load or number dialog, view lookups, fonts, the dots loop and all click handlers. The
     * load task may finish after this method, so its result is applied in onPostExecute to views
     * looked up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person);

        // Must follow setContentView, because loadAds looks up adView and fl_adplaceholder.
        loadAds();

        View linearLayoutTop = findViewById(R.id.linearLayoutTop);
        int[] gradientList = new int[]{
                R.drawable.gradient_type_1,
                R.drawable.gradient_type_2,
                R.drawable.gradient_type_3,
                R.drawable.gradient_type_4
        };
        // Fisher-Yates shuffle of the gradient drawables: for each k from the end down, swap with
        // a random index j in 0..k. For example, k = 3 and j = 1 swaps positions 1 and 3.
        Random rnd = new Random();
        for (int k = gradientList.length - 1; k > 0; k--) {
            int j = rnd.nextInt(k + 1);
            // The XOR swap would zero the value if j equals k, so that case is skipped.
            if (j != k) {
                gradientList[j] ^= gradientList[k];
                gradientList[k] ^= gradientList[j];
                gradientList[j] ^= gradientList[k];
            }
        }
        // Started here and stopped in onDestroy.
        gradientBackground = new BackgroundSlideshow(linearLayoutTop, gradientList);
        gradientBackground.start();

        // Preference keys used here: "u" for the user id, "vup" for the encrypted voted ids and
        // "g" for the gender letter.
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userId = prefs.getString("u", "");
        encryptedVotedIds = prefs.getString("vup", "");
        gender = prefs.getString("g", "");
        // Decrypts only when something is stored. On a decryption failure votedIds stays empty and
        // the next vote starts a new list.
        if (!encryptedVotedIds.equalsIgnoreCase("")) {
            try {
                votedIds = AESCrypt.decrypt("vu", encryptedVotedIds);
            } catch (GeneralSecurityException e) {
            }
        }
        // Turns the stored letter into the word the vote buttons and the server use. An
        // unrecognised value passes through unchanged and then matches no gender bucket.
        if (gender.equalsIgnoreCase("m")) {
            gender = "men";
        }
        if (gender.equalsIgnoreCase("w")) {
            gender = "women";
        }
        if (gender.equalsIgnoreCase("o")) {
            gender = "other";
        }
        // First launch: a new id is generated and saved, so later sessions send the same id.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            prefsEditor.putString("u", userId);
            prefsEditor.apply();
        }
        // Without a gender, the picker replaces both the loading and voting panels. onPostExecute
        // then leaves the panels alone while the picker is visible, and the gender button later
        // reveals the right panel using personLoaded and invalidNumber.
        if (gender.equalsIgnoreCase("")) {
            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
            }
        }

        // A number passed by the caller replaces the empty default and skips the dialog.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            personNumber = b.getString("personNumber");
        }

        // Empty number: ask for it; the dialog starts LoadPersonTask itself. Otherwise the load
        // starts now if a network is reported.
        if (personNumber.equalsIgnoreCase("")) {
            new PersonNumberDialog(this).show();
        } else {
            if (isNetworkAvailable()) {
                new LoadPersonTask().execute(new String[0]);
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }

        ImageButton imageButtonBack = findViewById(R.id.imageButtonBack);
        ImageButton imageButtonHome = findViewById(R.id.imageButtonHome);
        ImageButton imageButtonTop = findViewById(R.id.imageButtonTop);
        ImageButton imageButtonUpload = findViewById(R.id.imageButtonUpload);
        ImageButton imageButtonProfile = findViewById(R.id.imageButtonProfile);
        ImageButton imageButtonSearch = findViewById(R.id.imageButtonSearch);
        ImageButton imageButtonShare = findViewById(R.id.imageButtonShare);
        ImageButton imageButtonComments = findViewById(R.id.imageButtonComments);
        Button buttonUp = findViewById(R.id.buttonUp);
        Button buttonDown = findViewById(R.id.buttonDown);
        Button buttonNextAlreadyVoted = findViewById(R.id.buttonNextAlreadyVoted);
        Button buttonSelectMen = findViewById(R.id.buttonSelectGenderMen);
        Button buttonSelectWomen = findViewById(R.id.buttonSelectGenderWomen);
        Button buttonSelectOther = findViewById(R.id.buttonSelectGenderOther);
        TextView textViewTop = findViewById(R.id.textViewTop);
        TextView textViewResultWouldUp2 = findViewById(R.id.textViewResultWouldUp2);
        TextView textViewResultWouldDown2 = findViewById(R.id.textViewResultWouldDown2);
        TextView textViewSelectGenderMenWomenOther = findViewById(R.id.textViewSelectGenderMenWomenOther);
        nameUpOrDown = findViewById(R.id.textViewNameUpOrDown);
        nameUpOrDownResult = findViewById(R.id.textViewNameUpOrDownResult);
        personNumberResult = findViewById(R.id.textViewPersonNumberUpOrDownResult);
        upPercentText = findViewById(R.id.textViewResultUpProgressBar);
        upMenPercentText = findViewById(R.id.textViewResultUpMenProgressBar);
        upWomenPercentText = findViewById(R.id.textViewResultUpWomenProgressBar);
        upOtherPercentText = findViewById(R.id.textViewResultUpOtherProgressBar);
        wouldUpText = findViewById(R.id.textViewResultWouldUp);
        wouldUpDetails = findViewById(R.id.textViewResultWouldUpDetails);
        wouldDownText = findViewById(R.id.textViewResultWouldDown);
        wouldDownDetails = findViewById(R.id.textViewResultWouldDownDetails);
        totalVotesText = findViewById(R.id.textViewTotalVotes);
        totalMenText = findViewById(R.id.textViewTotalVotesMen);
        totalWomenText = findViewById(R.id.textViewTotalVotesWomen);
        totalOtherText = findViewById(R.id.textViewTotalVotesOther);
        // Declared final so the dots Runnable below can capture them.
        final TextView textViewLoading1 = findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = findViewById(R.id.textViewLoading4);
        TextView textViewInvalidNumber = findViewById(R.id.textViewInvalidNumber);
        TextView textViewAlreadyVoted = findViewById(R.id.textViewAlreadyVoted);
        upOrDownImage = findViewById(R.id.imageViewUpOrDown);
        upOrDownResultImage = findViewById(R.id.imageViewUpOrDownResult);
        upProgressBar = findViewById(R.id.progressBarResultUp);
        upMenProgressBar = findViewById(R.id.progressBarResultUpMen);
        upWomenProgressBar = findViewById(R.id.progressBarResultUpWomen);
        upOtherProgressBar = findViewById(R.id.progressBarResultUpOther);

        // These typefaces are loaded once and applied to every text view and button of this
        // screen.
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        buttonUp.setTypeface(lightFont);
        buttonDown.setTypeface(lightFont);
        buttonNextAlreadyVoted.setTypeface(lightFont);
        nameUpOrDown.setTypeface(lightFont);
        nameUpOrDownResult.setTypeface(lightFont);
        personNumberResult.setTypeface(lightFont);
        upPercentText.setTypeface(lightFont);
        upMenPercentText.setTypeface(lightFont);
        upWomenPercentText.setTypeface(lightFont);
        upOtherPercentText.setTypeface(lightFont);
        wouldUpText.setTypeface(lightFont);
        wouldUpDetails.setTypeface(lightFont);
        wouldDownText.setTypeface(lightFont);
        wouldDownDetails.setTypeface(lightFont);
        totalVotesText.setTypeface(lightFont);
        totalMenText.setTypeface(lightFont);
        totalWomenText.setTypeface(lightFont);
        totalOtherText.setTypeface(lightFont);
        textViewTop.setTypeface(lightFont);
        textViewLoading1.setTypeface(lightFont);
        textViewLoading2.setTypeface(lightFont);
        textViewLoading3.setTypeface(lightFont);
        textViewLoading4.setTypeface(lightFont);
        textViewInvalidNumber.setTypeface(lightFont);
        textViewAlreadyVoted.setTypeface(lightFont);
        textViewResultWouldUp2.setTypeface(lightFont);
        textViewResultWouldDown2.setTypeface(lightFont);
        textViewSelectGenderMenWomenOther.setTypeface(lightFont);
        buttonSelectMen.setTypeface(lightFont);
        buttonSelectWomen.setTypeface(lightFont);
        buttonSelectOther.setTypeface(lightFont);

        // Loading-dots loop. Every 400 ms one more of four dots appears, and the fifth tick clears
        // them, so a full cycle takes 5 × 400 = 2000 ms. The Runnable reposts itself indefinitely
        // until onDestroy removes all callbacks.
        final long delay = 400; //milliseconds
        handler.postDelayed(new Runnable() {
            public void run() {
                if (loadingDotIndex == 0) {
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                } else if (loadingDotIndex == 1) {
                    textViewLoading1.setText("•");
                } else if (loadingDotIndex == 2) {
                    textViewLoading2.setText("•");
                } else if (loadingDotIndex == 3) {
                    textViewLoading3.setText("•");
                } else if (loadingDotIndex == 4) {
                    textViewLoading4.setText("•");
                }
                loadingDotIndex++;
                if (loadingDotIndex > 4) {
                    loadingDotIndex = 0;
                }
                handler.postDelayed(this, delay);
            }
        }, delay);

        // Back and Home both just finish this activity, returning to whatever started it.
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonBack.startAnimation(anim);
                Person.this.finish();
            }
        });
        imageButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonHome.startAnimation(anim);
                Person.this.finish();
            }
        });
        // Opens Top with the extra "users" set to "0" and keeps this screen on the back stack,
        // since finish is not called.
        imageButtonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonTop.startAnimation(anim);
                Intent intent = new Intent(getApplicationContext(), Top.class);
                intent.putExtra("users", "0");
                Person.this.startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        // Upload, Profile and Search replace this screen: they start the target and then finish.
        imageButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonUpload.startAnimation(anim);
                Intent intent = new Intent(getApplicationContext(), Upload.class);
                Person.this.startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Person.this.finish();
            }
        });
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonSearch.startAnimation(anim);
                // Restarts this activity without a "personNumber" extra, so the new instance opens
                // the number dialog.
                Intent intent = new Intent(getApplicationContext(), Person.class);
                Person.this.startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Person.this.finish();
            }
        });
        imageButtonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonProfile.startAnimation(anim);
                Intent intent = new Intent(getApplicationContext(), Profile.class);
                Person.this.startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Person.this.finish();
            }
        });
        imageButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonShare.startAnimation(anim);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text is built from the fields at click time. Before a load completes,
                // the name is empty and the counts are 0.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + personName + " (" + personNumber + ") in World Number 1. " + upTotal + " voted UP and " + downTotal + " voted DOWN. https://play.google.com/store/apps/details?id=net.belrivan.belrivan");
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        });
        imageButtonComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonComments.startAnimation(anim);
                // Passes the loaded person id and the current up/down choice. The choice is empty
                // if the server returned none and no vote was cast.
                Intent intent = new Intent(getApplicationContext(), Comments.class);
                intent.putExtra("personId", personId);
                intent.putExtra("selectedOption", upOrDown);
                Person.this.startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        // Shown for people already voted on. It displays results from the loaded counts without
        // changing them or sending anything.
        buttonNextAlreadyVoted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVoteResults();
            }
        });
        // Each gender button stores its letter, hides the picker and reveals the panel matching
        // the load state. If the person is loaded, the voting panel appears, or its already-voted
        // form. If the number was invalid, the invalid panel appears. Otherwise the loading panel
        // appears, since the task may still be running or may have failed with an error toast.
        buttonSelectMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "men";
                prefsEditor.putString("g", "m");
                prefsEditor.apply();
                if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.GONE);
                }
                if (personLoaded) {
                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (invalidNumber) {
                        if (findViewById(R.id.linearLayoutInvalidNumber).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutInvalidNumber).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        buttonSelectWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "women";
                prefsEditor.putString("g", "w");
                prefsEditor.apply();
                if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.GONE);
                }
                if (personLoaded) {
                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (invalidNumber) {
                        if (findViewById(R.id.linearLayoutInvalidNumber).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutInvalidNumber).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        buttonSelectOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "other";
                prefsEditor.putString("g", "o");
                prefsEditor.apply();
                if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.GONE);
                }
                if (personLoaded) {
                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (invalidNumber) {
                        if (findViewById(R.id.linearLayoutInvalidNumber).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutInvalidNumber).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Vote flow, in order: record the choice, append the id to the voted list, encrypt and
        // save it, bump the local counts, show the results, and finally post the vote. For
        // example, votedIds "12" and personId "40" become "12,40", and an empty list becomes just
        // "40".
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upOrDown = "up";
                if (!votedIds.equalsIgnoreCase("")) {
                    votedIds = votedIds + "," + personId;
                } else {
                    votedIds = personId;
                }
                // If encryption fails, the previous ciphertext is saved again unchanged.
                try {
                    encryptedVotedIds = AESCrypt.encrypt("vu", votedIds);
                } catch (GeneralSecurityException e) {
                }
                prefsEditor.putString("vup", encryptedVotedIds);
                prefsEditor.apply();
                upTotal++;
                // The gender bucket is chosen from the expanded word. With no gender set, only the
                // total changes.
                if (gender.equalsIgnoreCase("men")) {
                    upMen++;
                } else if (gender.equalsIgnoreCase("women")) {
                    upWomen++;
                } else if (gender.equalsIgnoreCase("other")) {
                    upOther++;
                }
                updateVoteResults();
                sendVote();
            }
        });
        // Mirror of the UP handler, incrementing the DOWN counters.
        buttonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upOrDown = "down";
                if (!votedIds.equalsIgnoreCase("")) {
                    votedIds = votedIds + "," + personId;
                } else {
                    votedIds = personId;
                }
                try {
                    encryptedVotedIds = AESCrypt.encrypt("vu", votedIds);
                } catch (GeneralSecurityException e) {
                }
                prefsEditor.putString("vup", encryptedVotedIds);
                prefsEditor.apply();
                downTotal++;
                if (gender.equalsIgnoreCase("men")) {
                    downMen++;
                } else if (gender.equalsIgnoreCase("women")) {
                    downWomen++;
                } else if (gender.equalsIgnoreCase("other")) {
                    downOther++;
                }
                updateVoteResults();
                sendVote();
            }
        });
    }

    /**
     * Stops the background slideshow and removes every pending handler message (the null token
     * matches all), which ends the dots loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        gradientBackground.stop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Prompt for a person number. It is an inner class, so it writes the activity's personNumber
     * field and starts the activity's LoadPersonTask.
     */
    public class PersonNumberDialog extends Dialog {
        private EditText editText;
        private Button button;

        /**
         * Private constructor: this dialog is created only from within Person.
         */
        private PersonNumberDialog(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_person_number);
            editText = findViewById(R.id.editText);
            button = findViewById(R.id.button);
            TextView textView = findViewById(R.id.textViewText);

            Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            textView.setTypeface(lightFont);
            editText.setTypeface(lightFont);
            button.setTypeface(lightFont);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation: an empty entry or one longer than 10 characters shows a toast
                    // and keeps the dialog open. For example, "1234567890" (10 characters) passes
                    // and 11 characters are rejected. A valid entry dismisses the dialog even when
                    // offline, after showing the no-connection toast.
                    personNumber = editText.getText().toString();
                    if (personNumber.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), "Enter person number.", Toast.LENGTH_LONG).show();
                    } else {
                        if (personNumber.length() <= 10) {
                            if (isNetworkAvailable()) {
                                new LoadPersonTask().execute(new String[0]);
                            } else {
                                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                            }
                            dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid number.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the vote as JSON with user_id, up_or_down, person_id and gender. The response is read
     * to the end but not used, and JSON or I/O errors are ignored, so the screen never reflects
     * whether the server accepted the vote.
     */
    class VoteTask extends AsyncTask {
        protected String doInBackground(String[] params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("up_or_down", upOrDown);
                jsonObject.accumulate("person_id", personId);
                jsonObject.accumulate("gender", gender + "");
                String json = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.example/a_vote_person_by_number.php");
                StringEntity entity = new StringEntity(json, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httpPost);

                InputStream stream = response.getEntity().getContent();
                // Reads the body as UTF-8 through a reader with an 8-character buffer, joining
                // lines without separators.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("utf-8")), 8);
                StringBuilder responseString = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString.append(line);
                }
                stream.close();

            } catch (JSONException e1) {
            } catch (IOException e1) {
            }
            return null;
        }

        /**
         * Raw AsyncTask entry point. execute passes the String[] given by sendVote, so the cast
         * holds and the typed overload does the work.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }
    }

    /**
     * Fetches the person for personNumber on a background thread and writes the activity's fields
     * directly. result is the server's "result" value, or -1 on a JSON or I/O error. alreadyVoted
     * is the server's "already_voted" flag for this user id. onPostExecute reads both on the main
     * thread to choose the panel.
     */
    class LoadPersonTask extends AsyncTask {
        int result = 0;
        int alreadyVoted = 0;

        protected String doInBackground(String[] params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("person_number", personNumber);
                String json = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.example/a_get_person_by_number.php");
                StringEntity entity = new StringEntity(json, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httpPost);

                InputStream stream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("utf-8")), 8);
                StringBuilder responseString = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString.append(line);
                }
                stream.close();

                // Any missing key throws JSONException and sets result to -1. Fields already
                // assigned before the missing key keep their new values.
                JSONObject jsonResult = new JSONObject(responseString.toString());
                result = jsonResult.getInt("result");
                // Person fields are read only for result 1. Any other value leaves the previous
                // values in place.
                if (result == 1) {
                    personId = jsonResult.getString("person_id");
                    personName = jsonResult.getString("name");
                    imageUrl = jsonResult.getString("url_image");
                    upTotal = jsonResult.getInt("up_total");
                    upMen = jsonResult.getInt("up_men");
                    upWomen = jsonResult.getInt("up_women");
                    upOther = jsonResult.getInt("up_other");
                    downTotal = jsonResult.getInt("down_total");
                    downMen = jsonResult.getInt("down_men");
                    downWomen = jsonResult.getInt("down_women");
                    downOther = jsonResult.getInt("down_other");
                    alreadyVoted = jsonResult.getInt("already_voted");
                    upOrDown = jsonResult.getString("up_or_down");
                }

            } catch (JSONException e1) {
                result = -1;
            } catch (IOException e1) {
                result = -1;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        /**
         * Runs on the main thread after doInBackground. The values mean: 1 = found, 0 = no such
         * number, anything else = error toast with the loading panel left as it is.
         */
        protected void onPostExecute(String response) {
            if (result == 1) {
                personLoaded = true;
                // Already voted: the UP/DOWN buttons are replaced by the already-voted panel,
                // whose Next button opens the results.
                if (alreadyVoted == 1) {
                    if (findViewById(R.id.linearLayoutUpOrDownButtons).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutUpOrDownButtons).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutAlreadyVoted).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutAlreadyVoted).setVisibility(View.VISIBLE);
                    }
                }
                // Switches from loading to voting only when the gender picker is hidden and a
                // gender is set. Otherwise the gender button does this later, using personLoaded.
                if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE && !gender.equalsIgnoreCase("")) {
                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutUpOrDown).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutUpOrDown).setVisibility(View.VISIBLE);
                    }
                }
                // The same image is loaded into both the voting panel and the results panel, each
                // showing the placeholder until it arrives.
                Picasso.with(getApplicationContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(upOrDownImage);
                Picasso.with(getApplicationContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(upOrDownResultImage);
                nameUpOrDown.setText(personName);
                nameUpOrDownResult.setText(personName);
                personNumberResult.setText("(" + personNumber + ")");

            } else if (result == 0) {
                invalidNumber = true;
                if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE && !gender.equalsIgnoreCase("")) {
                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutInvalidNumber).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutInvalidNumber).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Bridge from the raw AsyncTask callback to the typed handler. doInBackground always
         * returns null, so the cast to String always succeeds.
         */
        @Override
        protected void onPostExecute(Object response) {
            onPostExecute((String) response);
        }
    }
}
