/*
 * Shows a paged list of comments about one person, fetched from a remote service, and lets the
 * user post comments, delete their own and vote on any of them. onCreate restores a per-install
 * user id and the user's past votes from shared preferences, then starts LoadCommentsTask. The
 * scroll listener starts further pages, and each finished LoadCommentsTask either creates the
 * CommentAdapter or appends to it. A successful post or delete relaunches this screen with the
 * same extras and finishes the current one, so the list reloads from page 0. A vote updates its
 * row and the stored vote map at once and posts the vote without checking the reply. The tasks
 * share their inputs with the activity through its fields, mainly userId, personId,
 * selectedOption, pageNumber, adapter and votes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.scottyab.aescrypt.AESCrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends ListActivity {

    private SharedPreferences preferences;
    /**
     * One editor is taken from preferences in onCreate and reused by both vote handlers for every
     * later write.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Holds the ciphertext stored under the "vce" key, and stays empty until a vote has been
     * saved.
     */
    private String encryptedVotes = "";
    /**
     * The decrypted form of encryptedVotes. It stays empty when nothing is stored or decryption
     * fails, and then the stored votes are not loaded.
     */
    private String votesJson = "";
    /**
     * A random UUID made on first run and kept under "u"; every request to the service carries it.
     */
    private String userId = "";
    /**
     * Maps comment id to the user's last vote on it, 1 for up and -1 for down. It starts empty and
     * is replaced in onCreate when stored JSON is found.
     */
    private HashMap<String, Integer> votes = new HashMap<>();
    private BackgroundSlideshow gradientAnimator;
    private Typeface lightFont, regularFont;
    /**
     * personId and selectedOption come from the launching intent and are passed on when the screen
     * relaunches itself; commentText is the hand-off slot for AddCommentTask.
     */
    private String personId, commentText = "", selectedOption = "";
    /**
     * The page index sent by the next LoadCommentsTask: 0 for the load started in onCreate, then
     * whatever page the scroll listener reports.
     */
    private int pageNumber = 0;
    /**
     * Stays null until the first successful page, which is how showComments tells a first page
     * from a later one.
     */
    private CommentAdapter adapter;
    /**
     * Hand-off slots that the delete and vote task constructors copy into their own final fields.
     */
    private String deleteCommentId = "", voteCommentId = "", voteDirection = "";
    /**
     * Which step of the five-step loading-dot cycle comes next, always 0 to 4.
     */
    private int loadingDotIndex = 0;
    private final Handler handler = new Handler();
    private ImageButton sendButton;
    private AdView adView;

    /**
     * Returns true whenever the system reports any active network, without checking that it is
     * connected or can reach the service. Callers only use it to choose between starting a task
     * and showing a toast.
     */
    private boolean isOnline() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is only switched to VISIBLE once an ad has loaded, so a layout that starts
        // it as GONE keeps the space empty when no ad arrives.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

        View linearLayout = findViewById(R.id.linearLayoutTop);
        // Four background drawables, shuffled in place below so the slideshow starts in a random
        // order on each visit.
        int[] gradients = new int[]{R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        // Shuffle the background gradients (Fisher-Yates with an XOR swap)
        Random rng = new Random();
        int n = gradients.length;
        for (int i = n - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            // The guard is needed because an XOR swap of a slot with itself would set it to zero.
            // With n = 4, i takes 3, 2, 1 and j is drawn from 0..i, so j can equal i on any step.
            if (j != i) {
                gradients[j] ^= gradients[i];
                gradients[i] ^= gradients[j];
                gradients[j] ^= gradients[i];
            }
        }
        // BackgroundSlideshow takes the shuffled order; onDestroy stops it.
        gradientAnimator = new BackgroundSlideshow(linearLayout, gradients);
        gradientAnimator.start();

        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // An empty result means no id has been saved yet, which is handled just below.
        userId = preferences.getString("u", "");
        // The user's votes are stored encrypted as a JSON map of comment id to +1/-1
        encryptedVotes = preferences.getString("vce", "");
        // Decryption only runs when something was stored. On failure the exception is dropped,
        // votesJson stays empty and votes stays an empty map.
        if (!encryptedVotes.equalsIgnoreCase("")) {
            try {
                votesJson = AESCrypt.decrypt("YOUR_CIPHER_KEY", encryptedVotes);
            } catch (GeneralSecurityException e) {
            }
        }
        // The new id is saved with apply, so later visits read the same id and the service sees
        // the same user.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            preferencesEditor.putString("u", userId);
            preferencesEditor.apply();
        }

        // Rebuilds the map from the stored JSON. Values were written as 1 or -1 by
        // JSONObject(Map), so each is read back as an Integer. Any exception, including a cast
        // failure, ends the loop and keeps the entries already read.
        if (!votesJson.equalsIgnoreCase("")) {
            votes = new HashMap<>();
            try {
                JSONObject jObj = new JSONObject(votesJson);
                Iterator<?> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Integer value = (Integer) jObj.get(key);
                    votes.put(key, value);
                }
            } catch (Exception e) {
            }
        }

        final ImageButton button = (ImageButton) findViewById(R.id.imageButtonBack);

        sendButton = (ImageButton) findViewById(R.id.imageButtonSend);

        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        TextView comments = (TextView) findViewById(R.id.textViewComments);
        TextView noComments = (TextView) findViewById(R.id.textViewNoComments);
        final EditText commentInput = (EditText) findViewById(R.id.editTextComment);
        // The hint shows MainActivity.username, the same name the adapter compares against to
        // decide where the delete button appears.
        commentInput.setHint("Comment as " + MainActivity.username);
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        loading1.setTypeface(lightFont);
        loading2.setTypeface(lightFont);
        loading3.setTypeface(lightFont);
        loading4.setTypeface(lightFont);
        comments.setTypeface(lightFont);
        noComments.setTypeface(lightFont);
        commentInput.setTypeface(lightFont);

        // Every 400 ms one more dot appears, 1 through 4, and the fifth tick clears all four, so a
        // full cycle takes 2 s. The runnable reposts itself on every tick, whether or not loading
        // has finished, until onDestroy removes it.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (loadingDotIndex == 0) {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                } else if (loadingDotIndex == 1) {
                    loading1.setText("•");
                } else if (loadingDotIndex == 2) {
                    loading2.setText("•");
                } else if (loadingDotIndex == 3) {
                    loading3.setText("•");
                } else if (loadingDotIndex == 4) {
                    loading4.setText("•");
                }
                loadingDotIndex++;
                if (loadingDotIndex > 4) {
                    loadingDotIndex = 0;
                }
                handler.postDelayed(this, 400);
            }
        }, 400);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fade starts and finish is called at once; nothing waits for the animation to
                // end.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                button.startAnimation(fadeInAnimation);
                Comments.this.finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                sendButton.startAnimation(fadeInAnimation);
                // The trimmed text is kept in commentText because AddCommentTask keeps that field,
                // as it is when the task is created, not the input box. Clearing the box, or
                // tapping send again, right after queuing the task does not change what is sent.
                commentText = commentInput.getText().toString().trim();
                // Whitespace-only input counts as empty because of the trim above.
                if (commentText.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Enter comment.", Toast.LENGTH_SHORT).show();
                } else if (isOnline()) {
                    new AddCommentTask().execute();
                    // The box is cleared only when a task was started, so the text stays in place
                    // when the device is offline.
                    commentInput.setText("");
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Without extras no load starts here, the loading panel stays up, and personId stays null
        // for any later post.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            personId = extras.getString("personId");
            selectedOption = extras.getString("selectedOption");
            if (isOnline()) {
                new LoadCommentsTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }

        // Each page the listener reports is stored in pageNumber before a new task starts, and
        // that task reads the field when it runs in the background. Offline, the page is skipped
        // without a toast.
        getListView().setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pageNumber = page;
                if (isOnline()) {
                    new LoadCommentsTask().execute();
                }
            }
        });

    }

    /**
     * Renders the list from maps built by LoadCommentsTask, one per comment, with keys comment_id,
     * text, votes, username and selected_option. Each row also takes its arrow tints from the
     * activity's votes map and gets listeners that write back to that map.
     */
    private class CommentAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> comments;
        Activity activity;

        /**
         * Keeps the passed list itself, so the first LoadCommentsTask's list becomes the adapter's
         * storage.
         */
        private CommentAdapter(Activity activity, ArrayList<HashMap<String, String>> comments) {
            super();
            this.activity = activity;
            this.comments = comments;
        }

        /**
         * Appends a later page and calls notifyDataSetChanged so the list redraws. The null guard
         * covers an adapter built with a null list.
         */
        private void addComments(ArrayList<HashMap<String, String>> comments) {
            if (this.comments == null) {
                this.comments = new ArrayList<>();
            }
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here looks items up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder;

            // A new row inflates the layout and caches its views in a ViewHolder on the tag. A
            // recycled row reuses that holder, so every property set below has to be reset for
            // each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_comment, null);
                holder = new ViewHolder();
                holder.selectedOptionView = convertView.findViewById(R.id.viewSelectedOption);
                holder.usernameText = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.textViewDelete);
                holder.votesText = (TextView) convertView.findViewById(R.id.textViewVotes);
                holder.commentText = (TextView) convertView.findViewById(R.id.textViewComment);
                holder.voteUpButton = (ImageView) convertView.findViewById(R.id.imageViewVoteUp);
                holder.voteDownButton = (ImageView) convertView.findViewById(R.id.imageViewVoteDown);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Fonts are applied on every bind, for new and recycled rows alike.
            holder.usernameText.setTypeface(regularFont);
            holder.deleteButton.setTypeface(lightFont);
            holder.votesText.setTypeface(lightFont);
            holder.commentText.setTypeface(lightFont);

            final String commentId = comments.get(position).get("comment_id");
            String commentText = comments.get(position).get("text");
            // The vote count arrives as a string and is parsed here. A value that is not an
            // integer throws NumberFormatException while the row is being drawn.
            final int voteCount = Integer.parseInt(comments.get(position).get("votes"));
            String username = comments.get(position).get("username");
            String optionToShow = comments.get(position).get("selected_option");

            holder.usernameText.setText(username);
            holder.commentText.setText(commentText);

            // "down" gives a blue marker and "up" a green one. Any other value leaves the
            // background as it was.
            if (optionToShow.equalsIgnoreCase("down")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_blue_comment);
            } else if (optionToShow.equalsIgnoreCase("up")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_green_comment);
            }

            // Delete shows only on comments whose username matches the current user's name,
            // ignoring case. It is hidden otherwise, because a recycled row may still be showing
            // it from another comment.
            if (username.equalsIgnoreCase(MainActivity.username)) {
                if (holder.deleteButton.getVisibility() == View.GONE) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.deleteButton.getVisibility() == View.VISIBLE) {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }

            // Examples: 3 shows "+3" in green, -2 shows "-2" in red, 0 shows "0" in grey. The plus
            // is added by hand since converting an int to text only adds the minus.
            if (voteCount > 0) {
                holder.votesText.setText("+" + voteCount);
                holder.votesText.setTextColor(Color.parseColor("#4CAF50"));
            } else if (voteCount < 0) {
                holder.votesText.setText("" + voteCount);
                holder.votesText.setTextColor(Color.parseColor("#F44336"));
            } else {
                holder.votesText.setText("" + voteCount);
                holder.votesText.setTextColor(Color.parseColor("#505050"));
            }

            // Looks up the user's stored vote for this comment, comparing keys without case. A 1
            // tints the up arrow green and a -1 tints the down arrow red, with the other arrow
            // grey.
            boolean didMatch = false;

            if (votes != null) {
                for (Map.Entry<String, Integer> entry : votes.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(commentId)) {
                        int i = entry.getValue();
                        if (i == 1) {
                            holder.voteUpButton.setColorFilter(Color.parseColor("#4CAF50"), android.graphics.PorterDuff.Mode.SRC_IN);
                            holder.voteDownButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else if (i == -1) {
                            holder.voteUpButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
                            holder.voteDownButton.setColorFilter(Color.parseColor("#F44336"), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        didMatch = true;
                        break;
                    }
                }
            }

            // With no stored vote both arrows go grey, which also clears tints left on a recycled
            // row.
            if (!didMatch) {
                holder.voteUpButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.voteDownButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
            }

            // A final copy is needed so the listeners below can reach this row's views.
            final ViewHolder finalHolder = holder;

            // New listeners are set on every bind, each capturing this row's commentId and the
            // voteCount it was loaded with.
            holder.voteUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    finalHolder.voteUpButton.startAnimation(fadeInAnimation);
                    if (isOnline()) {
                        // VoteCommentTask keeps voteCommentId and voteDirection as they are when it
                        // is created, so a second tap before it starts does not change what the
                        // first one sends.
                        voteCommentId = commentId;
                        voteDirection = "1";
                        new VoteCommentTask().execute();
                        boolean didMatch = false;
                        finalHolder.voteUpButton.setColorFilter(Color.parseColor("#4CAF50"), android.graphics.PorterDuff.Mode.SRC_IN);
                        finalHolder.voteDownButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
                        // The count shown is always the loaded count plus one. With 2 loaded, one
                        // tap or several taps all show "+3", whatever vote came before.
                        int newVotes = voteCount + 1;

                        if (newVotes > 0) {
                            finalHolder.votesText.setText("+" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (newVotes < 0) {
                            finalHolder.votesText.setText("" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            finalHolder.votesText.setText("" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#505050"));
                        }

                        // If a key matches ignoring case it is overwritten, keeping its stored
                        // spelling. Otherwise the id is added, so each comment keeps at most one
                        // entry here.
                        if (votes != null) {
                            for (String key : votes.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    didMatch = true;
                                    votes.put(key, 1);
                                    break;
                                }
                            }
                            if (!didMatch) {
                                votes.put(commentId, 1);
                            }
                        } else {
                            votes.put(commentId, 1);
                        }

                        // The whole map is serialized, encrypted and saved with commit, which
                        // writes before returning. If encryption throws, encryptedVotes keeps its
                        // previous value and that is what gets saved.
                        JSONObject votesJObj = new JSONObject(votes);
                        votesJson = votesJObj.toString();

                        try {
                            encryptedVotes = AESCrypt.encrypt("YOUR_CIPHER_KEY", votesJson);
                        } catch (GeneralSecurityException e) {
                        }

                        preferencesEditor.putString("vce", encryptedVotes);
                        preferencesEditor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Mirrors the up-vote handler with -1: it sends "-1", tints the down arrow red and
            // stores -1 for this comment.
            holder.voteDownButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    finalHolder.voteDownButton.startAnimation(fadeInAnimation);
                    if (isOnline()) {
                        voteCommentId = commentId;
                        voteDirection = "-1";
                        new VoteCommentTask().execute();
                        boolean didMatch = false;
                        finalHolder.voteUpButton.setColorFilter(Color.parseColor("#8b8b8b"), android.graphics.PorterDuff.Mode.SRC_IN);
                        finalHolder.voteDownButton.setColorFilter(Color.parseColor("#F44336"), android.graphics.PorterDuff.Mode.SRC_IN);
                        // Example: a comment loaded with 0 votes shows "-1" in red after this tap,
                        // and "-1" again after any further tap.
                        int newVotes = voteCount - 1;

                        if (newVotes > 0) {
                            finalHolder.votesText.setText("+" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (newVotes < 0) {
                            finalHolder.votesText.setText("" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            finalHolder.votesText.setText("" + newVotes);
                            finalHolder.votesText.setTextColor(Color.parseColor("#505050"));
                        }

                        if (votes != null) {
                            for (String key : votes.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    didMatch = true;
                                    votes.put(key, -1);
                                    break;
                                }
                            }
                            if (!didMatch) {
                                votes.put(commentId, -1);
                            }
                        } else {
                            votes.put(commentId, -1);
                        }

                        JSONObject votesJObj = new JSONObject(votes);
                        votesJson = votesJObj.toString();

                        try {
                            encryptedVotes = AESCrypt.encrypt("YOUR_CIPHER_KEY", votesJson);
                        } catch (GeneralSecurityException e) {
                        }

                        preferencesEditor.putString("vce", encryptedVotes);
                        preferencesEditor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Only reachable on rows where the delete button is visible, which are the current
            // user's own comments.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    finalHolder.deleteButton.startAnimation(fadeInAnimation);
                    // deleteCommentId is set even when offline; DeleteCommentTask keeps the field
                    // as it is when the task is created.
                    deleteCommentId = commentId;
                    if (isOnline()) {
                        new DeleteCommentTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            View selectedOptionView;
            TextView usernameText;
            TextView deleteButton;
            TextView votesText;
            TextView commentText;
            ImageView voteUpButton;
            ImageView voteDownButton;
        }

    }

    /**
     * Posts a comment id and the user id to the delete endpoint and reads back a "result" code.
     * Only 1 counts as success, and success relaunches the screen.
     */
    class DeleteCommentTask extends AsyncTask<String, Void, String> {

        /**
         * Stays 0 unless a reply is read and parsed, so a network failure or a malformed reply
         * ends in "Error.".
         */
        int result = 0;
        /**
         * Field initializers run when the task is constructed on the main thread, which pins the
         * id to the tapped row even if another delete is tapped before this one starts.
         */
        private final String commentId = deleteCommentId;

        @Override
        protected String doInBackground(String... urls) {
            try {

                JSONObject jsonDetailObject = new JSONObject();
                jsonDetailObject.accumulate("comment_id", commentId);
                jsonDetailObject.accumulate("user_id", userId);

                String jsonDetail = jsonDetailObject.toString();

                // Each task makes its own client and sends a JSON body with JSON content headers.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_delete_comment.php");
                StringEntity entity = new StringEntity(jsonDetail, "utf-8");
                httpPost.setEntity(entity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream is = httpEntity.getContent();
                // The reply is read line by line and joined with no separators, which keeps a JSON
                // body intact.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                is.close();

                String json = stringBuilder.toString();
                JSONObject jObj = new JSONObject(json);
                // If "result" is missing, getInt throws a JSONException, which is caught, and
                // result stays 0.
                result = jObj.getInt("result");

            } catch (JSONException | IOException e) {
            }
            return null;
        }

        /**
         * On success a new instance of this screen is started with the same personId and
         * selectedOption and this one finishes, so the list reloads from page 0 with a new
         * adapter.
         */
        protected void showDeleteResult(final String file_url) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), "Deleted.", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), Comments.class);
                i.putExtra("personId", personId);
                i.putExtra("selectedOption", selectedOption);
                startActivity(i);
                // Called right after startActivity so the switch to the new instance fades instead
                // of using the default transition.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Comments.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            showDeleteResult(file_url);
        }

    }

    /**
     * Sends the user id, the comment id and the direction to the vote endpoint. The reply body is
     * read but never parsed, and there is no onPostExecute, so what the service returns never
     * changes the screen.
     */
    class VoteCommentTask extends AsyncTask<String, Void, String> {

        private final String commentId = voteCommentId;
        /**
         * "1" for up and "-1" for down, sent as a string under "up_or_down".
         */
        private final String direction = voteDirection;

        @Override
        protected String doInBackground(String... urls) {
            try {

                JSONObject jsonDetailObject = new JSONObject();
                jsonDetailObject.accumulate("user_id", userId);
                jsonDetailObject.accumulate("comment_id", commentId);
                jsonDetailObject.accumulate("up_or_down", direction);

                String jsonDetail = jsonDetailObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_vote_comment.php");
                StringEntity entity = new StringEntity(jsonDetail, "utf-8");
                httpPost.setEntity(entity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream is = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                is.close();

            } catch (JSONException | IOException e) {
            }
            return null;
        }

    }

    /**
     * Reads personId and selectedOption as they are when it runs, and commentText as it is when
     * the task is created. Success relaunches the screen the same way a delete does.
     */
    class AddCommentTask extends AsyncTask<String, Void, String> {

        /**
         * Only a parsed "result" of 1 counts as a posted comment; otherwise it stays 0.
         */
        int result = 0;
        private final String comment = commentText;

        @Override
        protected String doInBackground(String... urls) {
            try {

                JSONObject jsonDetailObject = new JSONObject();
                // personId and selectedOption are read here in the background when the task runs.
                // They are the values the screen was opened with.
                jsonDetailObject.accumulate("person_id", personId);
                jsonDetailObject.accumulate("comment", comment);
                jsonDetailObject.accumulate("user_id", userId);
                // The name is read from MainActivity when the request is built, and it is the name
                // the adapter later compares to show delete.
                jsonDetailObject.accumulate("username", MainActivity.username);
                jsonDetailObject.accumulate("selected_option", selectedOption);

                String jsonDetail = jsonDetailObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_add_comment.php");
                StringEntity entity = new StringEntity(jsonDetail, "utf-8");
                httpPost.setEntity(entity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream is = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                is.close();

                String json = stringBuilder.toString();
                JSONObject jObj = new JSONObject(json);
                // A missing or non-numeric "result" throws, is caught, and leaves result at 0.
                result = jObj.getInt("result");

            } catch (JSONException | IOException e) {
            }
            return null;
        }

        /**
         * Same success path as a delete: a toast, a relaunch with the same extras, then finish.
         */
        protected void showCommentResult(final String file_url) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), "Commented.", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), Comments.class);
                i.putExtra("personId", personId);
                i.putExtra("selectedOption", selectedOption);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Comments.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            showCommentResult(file_url);
        }

    }

    /**
     * Requests one page of comments for personId and turns each JSON element into the map format
     * CommentAdapter reads. The page shown is decided by pageNumber when the background work runs.
     */
    class LoadCommentsTask extends AsyncTask<String, Void, String> {

        /**
         * A fresh list for each task. The first successful one becomes the adapter's own list, and
         * later ones are copied into it.
         */
        ArrayList<HashMap<String, String>> comments = new ArrayList<>();
        int result = 0;

        @Override
        protected String doInBackground(String... urls) {
            try {

                JSONObject jsonDetailObject = new JSONObject();
                jsonDetailObject.accumulate("user_id", userId);
                jsonDetailObject.accumulate("person_id", personId);
                // pageNumber is read here on the background thread, so a scroll update made before
                // this point changes which page is requested.
                jsonDetailObject.accumulate("page_number", pageNumber);

                String jsonDetail = jsonDetailObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://backend.example/a_get_comments.php");
                StringEntity entity = new StringEntity(jsonDetail, "utf-8");
                httpPost.setEntity(entity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream is = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                is.close();

                String json = stringBuilder.toString();
                JSONObject jObj = new JSONObject(json);
                result = jObj.getInt("result");

                // result is set before the loop runs. If a comment element is missing a field, the
                // exception stops the loop, result is still 1, and the comments parsed before it
                // are shown.
                if (result == 1) {

                    JSONArray commentsArray = jObj.getJSONArray("comments");
                    // Each element must have all five fields. The map keys match the ones
                    // CommentAdapter.getView reads.
                    for (int i = 0; i < commentsArray.length(); i++) {
                        JSONObject commentObject = commentsArray.getJSONObject(i);
                        String id = commentObject.getString("comment_id");
                        String text = commentObject.getString("text");
                        String votes = commentObject.getString("votes");
                        String username = commentObject.getString("username");
                        String optionToShow = commentObject.getString("selected_option");

                        HashMap<String, String> comment = new HashMap<>();
                        comment.put("comment_id", id);
                        comment.put("text", text);
                        comment.put("votes", votes);
                        comment.put("username", username);
                        comment.put("selected_option", optionToShow);
                        comments.add(comment);
                    }

                }

            } catch (JSONException | IOException e) {
            }
            return null;
        }

        /**
         * The first successful page creates the adapter, and later ones append to it. Any other
         * result, before any page has come, hides the loader and shows the empty-state panel.
         */
        protected void showComments(final String file_url) {
            if (result == 1) {
                if (adapter == null) {
                    adapter = new CommentAdapter(Comments.this, comments);
                    setListAdapter(adapter);
                } else {
                    adapter.addComments(comments);
                }
                // Each toggle only changes a panel that is not yet in the target state, so later
                // pages leave the layout as it is.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            } else if (adapter == null) {
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutNoComments).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutNoComments).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            showComments(file_url);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background slideshow and the loading dots started in onCreate.
        gradientAnimator.stop();
        // The null token removes every pending post on this handler, including the self-reposting
        // dot runnable, so it stops ticking once the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
