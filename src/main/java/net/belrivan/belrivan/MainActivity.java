/*
 * Runs the app's start screen: it plays a shuffled gradient background, keeps a persistent random
 * user id and an optional stored gender in shared preferences, and leads the user through gender
 * filter, then category, then (only once) their own gender before opening the Vote screen with the
 * filter and category as extras. At start-up InfoLoadTask posts the user id to the server,
 * overwrites the public static settings with the reply, and fills the info fields. Its
 * onPostExecute then requests a banner ad and shows the info block unless the package it names is
 * already installed. Tapping the info image, title or text opens the info url and fires
 * AddClickTask to report which info was shown.
 */
package net.belrivan.belrivan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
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

public class MainActivity extends Activity {

	// settings loaded from the server
	public static int showAdFlag = 0;
	/**
	 * These statics keep their defaults until InfoLoadTask receives a reply with result 1, then
	 * hold the server's values for the rest of the process, so other screens reading them see
	 * whichever values were current when they read.
	 */
	public static int showNativeSetting = 0;
	public static int showNativeVote = 0;
	public static int showNativeVoteBanner = 0;
	public static int showInterstitialFirst = 1;
	public static int showInterstitialEvery = 8;
	public static int showRateEvery = 12;
	public static int showRateSiteEvery = 0;
	public static int showRateSwitch = 1;
	public static int showCounter = 0;
	public static int showLimit = 0;
	/**
	 * Default 4 is kept unless the reply carries "get_nop"; an equally unexplained integer
	 * replaces it as-is.
	 */
	public static int nopLimit = 4;
	public static String username = "";
	/**
	 * Replaced by the reply's "rts_message" string when the fetch succeeds.
	 */
	public static String rateSiteMessage = "Rate World Number 1 to see results";

	// shared preferences
	private SharedPreferences preferences;
	/**
	 * One editor is kept for the activity's lifetime and reused by onCreate and the three gender
	 * buttons; each put is followed by apply, which commits to memory at once and writes to disk
	 * in the background.
	 */
	private SharedPreferences.Editor preferencesEditor;

	// user id
	private String userId = "";

	// user gender
	private String gender = "";

	// gender filter of shown persons
	private String showMenWomenBoth = "";

	// selected category
	private String showType = "";

	// info
	private String imageUrl = "";
	/**
	 * An empty string means the server sent nothing for that field: an empty url makes the three
	 * info click listeners do nothing, and an empty packageName means the info is shown without
	 * any install check.
	 */
	private String title = "";
	private String text = "";
	private String url = "";
	private String packageName = "";

	// layout objects
	private AdView adView;
	/**
	 * Created and started in onCreate and stopped in onDestroy, so onDestroy depends on onCreate
	 * having reached that point.
	 */
	private BackgroundSlideshow gradientRotator;
	private ImageView infoImage;
	/**
	 * Each Copy view gets the same content as its partner and is switched from GONE to INVISIBLE,
	 * so it takes up layout space without being drawn.
	 */
	private ImageView infoImageCopy;
	private TextView infoTitle;
	private TextView infoTitleCopy;
	private TextView infoText;
	private TextView infoTextCopy;

	/**
	 * Reached only after a category button, either directly or through a gender button, so
	 * showMenWomenBoth and showType have both been set by then. After launching Vote it hides the
	 * gender and category panels and shows the filter panel again, so returning to this screen
	 * starts the three-step choice from the first step.
	 */
	private void openVoteScreen() {
		Intent intent = new Intent(getApplicationContext(), Vote.class);
		intent.putExtra("showMenWomenBoth", showMenWomenBoth);
		intent.putExtra("showType", showType);
		startActivity(intent);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.VISIBLE) {
			findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.GONE);
		}
		if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
			findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
		}
		if (findViewById(R.id.linearLayoutShowMenWomenBoth).getVisibility() == View.GONE) {
			findViewById(R.id.linearLayoutShowMenWomenBoth).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The returned PackageInfo is discarded; only whether the lookup throws NameNotFoundException
	 * matters, so any package the PackageManager can resolve counts as installed.
	 */
	private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// check internet connection
	private boolean isNetworkAvailable() {
		// Only the presence of an active network record is tested; a null record means no default
		// network, and the caller then shows a toast instead of starting InfoLoadTask.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before any findViewById below, or every lookup would return
		// null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// AdMob app id
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// background
		View linearLayoutTop = findViewById(R.id.linearLayoutTop);// get main screen layout
		// initialize background slide show using custom class
		final int[] backgroundRotatorDrawables = {
			R.drawable.gradient_type_1,
			R.drawable.gradient_type_2,
			R.drawable.gradient_type_3,
			R.drawable.gradient_type_4
		};
		// shuffle drawables using Fisher-Yates algorithm
		Random random = new Random();
		// Fisher-Yates from the last index down: for i = 3 the index is drawn from 0..3, for i = 1
		// from 0..1. For example, i = 3 and index = 1 swaps the second and fourth drawables. The
		// swap uses XOR, so the index != i guard is required: XOR-ing an element with itself would
		// set it to zero.
		for (int i = backgroundRotatorDrawables.length - 1; i > 0; i--) {
			int index = random.nextInt(i + 1);
			if (index != i) {
				backgroundRotatorDrawables[index] ^= backgroundRotatorDrawables[i];
				backgroundRotatorDrawables[i] ^= backgroundRotatorDrawables[index];
				backgroundRotatorDrawables[index] ^= backgroundRotatorDrawables[i];
			}
		}
		// The slideshow gets the drawables in the freshly shuffled order, so each launch can show
		// the gradients in a different sequence.
		gradientRotator = new BackgroundSlideshow(linearLayoutTop, backgroundRotatorDrawables);
		gradientRotator.start();// start background slide show

		// shared preferences
		preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The preferences must be opened before the reads below and before any gender button can
		// call the editor.
		preferencesEditor = preferences.edit();

		// load user id
		userId = preferences.getString("u", "");
		// load user gender
		gender = preferences.getString("g", "");
		// Stored codes m, w and o are expanded to the words used in memory; any other value,
		// including the empty default, passes through unchanged, and an empty gender is what the
		// category buttons treat as not yet chosen.
		if (gender.equalsIgnoreCase("m")) {
			gender = "men";
		}
		if (gender.equalsIgnoreCase("w")) {
			gender = "women";
		}
		if (gender.equalsIgnoreCase("o")) {
			gender = "other";
		}

		// check if user is new
		if (userId.equalsIgnoreCase("")) {
			// generate user id
			userId = UUID.randomUUID().toString();
			// save user id
			preferencesEditor.putString("u", userId);
			// A UUID is generated only when no id is stored under "u", so every later launch
			// reuses the same id, which InfoLoadTask sends as user_id.
			preferencesEditor.apply();
		}

		// AdMob ads
		adView = (AdView)findViewById(R.id.adView);

		// get views
		final ImageButton imageButtonHome = (ImageButton)findViewById(R.id.imageButtonHome);
		// Declared final so the anonymous click listeners below can refer to their own button when
		// starting its animation.
		final ImageButton imageButtonTop = (ImageButton)findViewById(R.id.imageButtonTop);
		final ImageButton imageButtonUpload = (ImageButton)findViewById(R.id.imageButtonUpload);
		final ImageButton imageButtonSearch = (ImageButton)findViewById(R.id.imageButtonSearch);
		final ImageButton imageButtonProfile = (ImageButton)findViewById(R.id.imageButtonProfile);
		final Button buttonShowMen = (Button)findViewById(R.id.buttonShowMen);
		final Button buttonShowWomen = (Button)findViewById(R.id.buttonShowWomen);
		final Button buttonShowBoth = (Button)findViewById(R.id.buttonShowBoth);
		final Button buttonShowCelebrities = (Button)findViewById(R.id.buttonShowCelebrities);
		final Button buttonShowYouTubers = (Button)findViewById(R.id.buttonShowYouTubers);
		final Button buttonShowAthletes = (Button)findViewById(R.id.buttonShowAthletes);
		final Button buttonShowOther = (Button)findViewById(R.id.buttonShowOther);
		final Button buttonShowAll = (Button)findViewById(R.id.buttonShowAll);
		final Button buttonShowUploaded = (Button)findViewById(R.id.buttonShowUploaded);
		final Button buttonSelectGenderMen = (Button)findViewById(R.id.buttonSelectGenderMen);
		final Button buttonSelectGenderWomen = (Button)findViewById(R.id.buttonSelectGenderWomen);
		final Button buttonSelectGenderOther = (Button)findViewById(R.id.buttonSelectGenderOther);
		final TextView textViewShowMenWomenBoth = (TextView)findViewById(R.id.textViewShowMenWomenBoth);
		final TextView textViewShowCategories = (TextView)findViewById(R.id.textViewShowCategories);
		final TextView textViewSelectGenderMenWomenOther = (TextView)findViewById(R.id.textViewSelectGenderMenWomenOther);
		final TextView textViewTop = (TextView)findViewById(R.id.textViewTop);
		// The info views are stored in fields rather than locals because InfoLoadTask's
		// onPostExecute fills them long after onCreate returns.
		infoImage = (ImageView)findViewById(R.id.imageViewInfo);
		infoImageCopy = (ImageView)findViewById(R.id.imageViewInfoCopy);
		infoTitle = (TextView)findViewById(R.id.textViewInfoTitle);
		infoTitleCopy = (TextView)findViewById(R.id.textViewInfoTitleCopy);
		infoText = (TextView)findViewById(R.id.textViewInfoText);
		infoTextCopy = (TextView)findViewById(R.id.textViewInfoTextCopy);

		// load light and regular Roboto fonts
		Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

		// set typefaces
		buttonShowMen.setTypeface(typefaceLight);
		buttonShowWomen.setTypeface(typefaceLight);
		buttonShowBoth.setTypeface(typefaceLight);
		buttonShowCelebrities.setTypeface(typefaceLight);
		buttonShowYouTubers.setTypeface(typefaceLight);
		buttonShowAthletes.setTypeface(typefaceLight);
		buttonShowOther.setTypeface(typefaceLight);
		buttonShowAll.setTypeface(typefaceLight);
		buttonShowUploaded.setTypeface(typefaceLight);
		buttonSelectGenderMen.setTypeface(typefaceLight);
		buttonSelectGenderWomen.setTypeface(typefaceLight);
		buttonSelectGenderOther.setTypeface(typefaceLight);
		textViewShowMenWomenBoth.setTypeface(typefaceLight);
		textViewShowCategories.setTypeface(typefaceLight);
		textViewSelectGenderMenWomenOther.setTypeface(typefaceLight);
		textViewTop.setTypeface(typefaceLight);
		// Only the two title views use the regular weight; every other label and button above and
		// below uses the light face.
		infoTitle.setTypeface(typefaceRegular);// set regular typeface title
		infoTitleCopy.setTypeface(typefaceRegular);// set regular typeface title copy
		infoText.setTypeface(typefaceLight);
		infoTextCopy.setTypeface(typefaceLight);

		// check internet connection
		if (isNetworkAvailable()) {
			// fetch info
			new InfoLoadTask().execute();
		} else {
			// alert user about no internet connection
			Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
		}

		// click listener for home button
		imageButtonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animate button on click
				Animation animationButton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				// Home only replays the fade-in on its own icon and starts no activity.
				imageButtonHome.startAnimation(animationButton);
			}
		});

		// click listener for top button
		imageButtonTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animate button on click
				Animation animationButton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				imageButtonTop.startAnimation(animationButton);
				// create an intent to open Top screen
				Intent intent = new Intent(getApplicationContext(), Top.class);
				// Top is the only screen given an extra here, the string "0" under the key
				// "users"; Upload, Person and Profile are started with none.
				intent.putExtra("users", "0");
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// click listener for upload button
		imageButtonUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animate button on click
				Animation animationButton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				imageButtonUpload.startAnimation(animationButton);
				// create an intent to open Upload screen
				Intent intent = new Intent(getApplicationContext(), Upload.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// click listener for search button
		imageButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animate button on click
				Animation animationButton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				imageButtonSearch.startAnimation(animationButton);
				// create an intent to open Search screen
				Intent intent = new Intent(getApplicationContext(), Person.class);
				// The search button starts the Person activity.
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// click listener for profile button
		imageButtonProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animate button on click
				Animation animationButton = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				imageButtonProfile.startAnimation(animationButton);
				// create an intent to open Profile screen
				Intent intent = new Intent(getApplicationContext(), Profile.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// click listener for show men button
		buttonShowMen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step one of the choice: the filter is stored, then the filter panel is hidden
				// and the category list shown. The women and both buttons below do the same with
				// their own value.
				showMenWomenBoth = "men";
				if (findViewById(R.id.linearLayoutShowMenWomenBoth).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutShowMenWomenBoth).setVisibility(View.GONE);
				}
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.GONE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.VISIBLE);
				}
			}
		});

		// click listener for show women button
		buttonShowWomen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenWomenBoth = "women";
				if (findViewById(R.id.linearLayoutShowMenWomenBoth).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutShowMenWomenBoth).setVisibility(View.GONE);
				}
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.GONE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.VISIBLE);
				}
			}
		});

		// click listener for show both button
		buttonShowBoth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenWomenBoth = "both";
				if (findViewById(R.id.linearLayoutShowMenWomenBoth).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutShowMenWomenBoth).setVisibility(View.GONE);
				}
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.GONE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.VISIBLE);
				}
			}
		});

		// click listener for show celebrities button
		buttonShowCelebrities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step two: the category is stored and the list hidden. With no stored gender, the
				// gender panel appears and Vote opens only after one of the three gender buttons
				// is tapped. With a stored gender such as "women", Vote opens at once with, for
				// example, showMenWomenBoth "men" and showType "celebrities".
				showType = "celebrities";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for show YouTubers button
		buttonShowYouTubers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the celebrities button, with category "youtubers".
				showType = "youtubers";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for show athletes button
		buttonShowAthletes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow, with category "athletes".
				showType = "athletes";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for show other button
		buttonShowOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow, with category "other".
				showType = "other";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for show all button
		buttonShowAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow, with category "all".
				showType = "all";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for show uploaded button
		buttonShowUploaded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow, with category "uploaded".
				showType = "uploaded";
				if (findViewById(R.id.scrollViewShowCategories).getVisibility() == View.VISIBLE) {
					findViewById(R.id.scrollViewShowCategories).setVisibility(View.GONE);
				}
				if (gender.equalsIgnoreCase("")) {
					if (findViewById(R.id.linearLayoutSelectGenderMenWomenOther).getVisibility() == View.GONE) {
						findViewById(R.id.linearLayoutSelectGenderMenWomenOther).setVisibility(View.VISIBLE);
					}
				} else {
					openVoteScreen();
				}
			}
		});

		// click listener for men button
		buttonSelectGenderMen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The in-memory word and the stored code differ ("men" against "m"); onCreate maps
				// the code back on the next launch. After this, the category buttons skip the
				// gender panel and go straight to Vote, using the showType set by the category tap
				// that opened the panel.
				gender = "men";
				preferencesEditor.putString("g", "m");
				preferencesEditor.apply();
				openVoteScreen();
			}
		});

		// click listener for women button
		buttonSelectGenderWomen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores "w", which onCreate expands back to "women".
				gender = "women";
				preferencesEditor.putString("g", "w");
				preferencesEditor.apply();
				openVoteScreen();
			}
		});

		// click listener for other button
		buttonSelectGenderOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores "o", which onCreate expands back to "other".
				gender = "other";
				preferencesEditor.putString("g", "o");
				preferencesEditor.apply();
				openVoteScreen();
			}
		});

		// click listener for info image
		infoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The url stays empty until InfoLoadTask gets a successful reply that includes
				// one, so until then taps on the info image do nothing.
				if (!url.equalsIgnoreCase("")) {
					// animate button on click
					Animation animationTextView = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					infoImage.startAnimation(animationTextView);
					// open url
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The view intent goes to whatever activity handles the url. AddClickTask then
					// posts the current info fields, which are the ones that were just displayed.
					startActivity(intent);
					// count clicks
					new AddClickTask().execute();
				}
			}
		});

		// click listener for info title
		infoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same behaviour as the image listener, animating the title instead.
				if (!url.equalsIgnoreCase("")) {
					// animate button on click
					Animation animationTextView = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					infoTitle.startAnimation(animationTextView);
					// open url
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					// count clicks
					new AddClickTask().execute();
				}
			}
		});

		// click listener for info text
		infoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same behaviour as the image listener, animating the text instead.
				if (!url.equalsIgnoreCase("")) {
					// animate button on click
					Animation animationTextView = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					infoText.startAnimation(animationTextView);
					// open url
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					// count clicks
					new AddClickTask().execute();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The slideshow is stopped here so it does not keep cycling drawables on a layout whose
		// activity is gone.
		super.onDestroy();
		// stop background slide show
		gradientRotator.stop();
	}

	/**
	 * Raw AsyncTask: doInBackground does the blocking HTTP call off the UI thread and writes
	 * straight into the outer fields and statics, which onPostExecute then reads on the UI thread.
	 * The result field holds the reply's "result" value, or 0 if it never arrives.
	 */
	class InfoLoadTask extends AsyncTask {

		int result = 0;

		@Override
		protected String doInBackground(Object[] params) {
			// The tag becomes the server script name in the request path.
			String tag = "a_get_info";// PHP file name
			String jsonString = "";
			try {
				// configure JSON
				JSONObject jsonObject = new JSONObject();
				// The request body is a single-key JSON object holding the stored user id.
				jsonObject.accumulate("user_id", userId);
				String json = jsonObject.toString();
				// configure client
				HttpClient httpClient = new DefaultHttpClient();
				// configure POST request
				HttpPost httpPost = new HttpPost("https://ratings.example/" + tag + ".php");
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				// configure server response
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// get response string
				InputStream inputStream = httpResponse.getEntity().getContent();
				// string builder for response string
				StringBuilder stringBuilder = new StringBuilder();
				// input stream reader
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
				// response line string
				String line = "";
				// Lines are appended without their line breaks, which does not change how the JSON
				// reply parses. The reader's buffer is set to 8 characters.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
				jsonString = stringBuilder.toString();
			} catch (JSONException | IOException e) {
				// Any network or JSON-building failure ends the task here, so every static setting
				// and info field keeps its previous value. onPostExecute still runs and works with
				// those values.
				return null;
			}
			try {
				//configure JSON object
				JSONObject jsonObject = new JSONObject(jsonString);
				//get server results
				result = jsonObject.getInt("result"); //1 if success
				// Only a result of exactly 1 applies the reply. Fields are assigned one after
				// another, and a missing or non-numeric key throws into the empty catch below, so
				// the keys read before it are updated and the rest are not. For example, if
				// "show_r_every" is absent, the first six settings change and everything from
				// showRateEvery onward keeps its earlier value.
				if (result == 1) {
					//get info
					showAdFlag = jsonObject.getInt("show_b_s");
					showNativeSetting = jsonObject.getInt("show_n_s");
					showNativeVote = jsonObject.getInt("show_n_v");
					showNativeVoteBanner = jsonObject.getInt("show_n_v_b");
					showInterstitialFirst = jsonObject.getInt("show_i_first");
					showInterstitialEvery = jsonObject.getInt("show_i_every");
					showRateEvery = jsonObject.getInt("show_r_every");
					showRateSiteEvery = jsonObject.getInt("show_rts_every");
					rateSiteMessage = jsonObject.getString("rts_message");
					showRateSwitch = jsonObject.getInt("show_r_s");
					nopLimit = jsonObject.getInt("get_nop");
					username = jsonObject.getString("username");
					imageUrl = jsonObject.getString("image_url");
					title = jsonObject.getString("title");
					text = jsonObject.getString("text");
					url = jsonObject.getString("url");
					packageName = jsonObject.getString("package_name");
				}
			} catch (JSONException e) {}
			// The return value is always null and onPostExecute ignores it; the data travels
			// through the fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(Object x) {
			// Everything below touches views and ad objects, which must happen on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// show ads
					if (showAdFlag == 1) {
						// create new ads request
						AdRequest adRequest = new AdRequest.Builder().build();
						// start ads request
						adView.loadAd(adRequest);
						// listen for ad events
						adView.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								// show ad view if it is hidden
								if (adView.getVisibility() == View.GONE) {
									adView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					// check if info is not empty
					if (!imageUrl.equalsIgnoreCase("") || !title.equalsIgnoreCase("") || !text.equalsIgnoreCase("")) {
						final PackageManager packageManager = getApplicationContext().getPackageManager();
						// show info if no package name is given or the package is not installed
						if (packageName.equalsIgnoreCase("") || (!packageName.equalsIgnoreCase("") && !isPackageInstalled(packageName, packageManager))) {
							if (!imageUrl.equalsIgnoreCase("")) {
								// load image
								Picasso.with(getApplicationContext()).load(imageUrl).fit().centerInside().into(infoImage);
								// set info image
								if (infoImage.getVisibility() == View.GONE) {
									infoImage.setVisibility(View.VISIBLE);
								}
								// set info image copy
								if (infoImageCopy.getVisibility() == View.GONE) {
									// The copy only moves from GONE to INVISIBLE and is never made
									// visible in this class.
									infoImageCopy.setVisibility(View.INVISIBLE);
								}
							}
							if (!title.equalsIgnoreCase("")) {
								// set title
								infoTitle.setText(title);
								// Title and copy always receive the same string so that both views
								// hold identical text.
								infoTitleCopy.setText(title);
								// set info title
								if (infoTitle.getVisibility() == View.GONE) {
									infoTitle.setVisibility(View.VISIBLE);
								}
								// set info title copy
								if (infoTitleCopy.getVisibility() == View.GONE) {
									infoTitleCopy.setVisibility(View.INVISIBLE);
								}
							}
							if (!text.equalsIgnoreCase("")) {
								// set text
								infoText.setText(text);
								// The text copy is filled the same way as the title copy.
								infoTextCopy.setText(text);
								// set info text
								if (infoText.getVisibility() == View.GONE) {
									infoText.setVisibility(View.VISIBLE);
								}
								// set info text copy
								if (infoTextCopy.getVisibility() == View.GONE) {
									infoTextCopy.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Sends the four displayed info fields to the server as one JSON object, once per tap. The
	 * reply is never read, and failures are silently dropped.
	 */
	class AddClickTask extends AsyncTask {

		@Override
		protected String doInBackground(Object[] params) {
			String tag = "a_add_click";// PHP file name
			try {
				// configure JSON
				JSONObject jsonObject = new JSONObject();
				// The values are read when the background thread runs, so they are whatever
				// InfoLoadTask last wrote into the fields.
				jsonObject.accumulate("image_url", imageUrl);
				jsonObject.accumulate("title", title);
				jsonObject.accumulate("text", text);
				jsonObject.accumulate("url", url);
				String json = jsonObject.toString();
				// configure client
				HttpClient httpClient = new DefaultHttpClient();
				// configure POST request
				HttpPost httpPost = new HttpPost("https://ratings.example/" + tag + ".php");
				// The body is sent as UTF-8 JSON with the same headers InfoLoadTask uses.
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				// send request
				httpClient.execute(httpPost);
			} catch (JSONException | IOException e) {}
			// Nothing is returned or shown to the user, whether the request succeeded or not.
			return null;
		}
	}
}
