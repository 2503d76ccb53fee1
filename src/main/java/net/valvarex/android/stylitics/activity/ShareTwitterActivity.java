/*
 * Posts a tweet for the ShareDataModel in the intent, first running an OAuth sign-in if no access
 * token is saved. onCreate reads the share data and the consumer key and secret from manifest
 * meta-data, then builds a tweet dialog prefilled with the description. onResume shows the dialog
 * when a token is stored; otherwise askOAuth opens TwitterWebviewActivity, and onActivityResult
 * trades the returned verifier for an access token saved in preferences. attemptedConnect limits
 * sign-in to one try: a later resume without a token finishes the screen. Posting runs in
 * SendTweetTask off the main thread and reports by toast, and any dismissal of the dialog finishes
 * the activity.
 */
package net.valvarex.android.stylitics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.ShareDataModel;
import net.valvarex.android.stylitics.network.NetworkHelper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareTwitterActivity extends BaseActivity {
	public final static String EXTRA_SHARE_OBJECT = "share_object";
	public final static String IEXTRA_AUTH_URL = "auth_url";
	public final static String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	public final static String IEXTRA_OAUTH_TOKEN = "oauth_token";
	public static final String CALLBACK_URL = "twitterapp://stylitics";

	// Manifest meta-data names of the Twitter consumer key and secret
	public static String CONSUMER_KEY = "twitter4j_key"; 
	public static String CONSUMER_SECRET= "twitter4j_secret";

	public static String PREFERENCE_NAME = "twitter_oauth";
	public static final String PREF_KEY_TOKEN = "oauth_token";
	public static final String PREF_KEY_SECRET = "oauth_token_secret";
	public static final int TWITTER_AUTH_REQUEST = 101;

	/**
	 * Set in askOAuth and read in onActivityResult to exchange the verifier. Being static, these
	 * fields belong to the class rather than to one activity instance.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	private static SharedPreferences mSharedPreferences;
	private ShareDataModel mShareData;
	private AlertDialog mTweetDialog;
	
	/**
	 * True once a sign-in has been tried or a connection found; used by onResume to finish instead
	 * of asking for OAuth again.
	 */
	private boolean attemptedConnect = false;

	// Keys can be found in manifest
	private String consumerKey;
	private String consumerSecret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stores the access token and secret under PREF_KEY_TOKEN and PREF_KEY_SECRET.
		mSharedPreferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		mShareData = (ShareDataModel) getIntent().getParcelableExtra(EXTRA_SHARE_OBJECT);

		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Init twitter
		ApplicationInfo app = null;

		// Get keys
		try {
			app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (app != null) {
			Bundle bundle = app.metaData;
			consumerKey = bundle.getString(CONSUMER_KEY);
			consumerSecret = bundle.getString(CONSUMER_SECRET);
		}

		// Must run after mShareData is read, because the dialog text is taken from it. Without
		// share data there is no dialog; onResume closes the screen.
		if (mShareData != null)
			initTweetDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Order of checks: missing data closes the screen, a saved token shows the dialog, and no
		// token starts sign-in once, then finishes on a later resume.
		if (mShareData == null) {
			finish();
		} else if (isConnected()) {
			attemptedConnect = true;
			mTweetDialog.show();
		} else {
			if (!attemptedConnect) {
				askOAuth();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent intent) {
		super.onActivityResult(reqCode, resCode, intent);
		
		// Set before checking the result, so any return from the web view, even a cancel, counts
		// as the one attempt.
		attemptedConnect = true;
		
		if (resCode == RESULT_OK) {
			// Got oauth_verifier
			String verifier = intent.getStringExtra(IEXTRA_OAUTH_VERIFIER);
			
			// With no verifier nothing is saved, so the following onResume finds no token and
			// finishes.
			if (verifier != null) {
				try {
					// Get access token
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

					// Save access token to SharedPreferences
					SharedPreferences.Editor e = mSharedPreferences.edit();
					// Saved under the keys that isConnected and sendTweet read, so the next
					// onResume shows the tweet dialog.
					e.putString(PREF_KEY_TOKEN, accessToken.getToken());
					e.putString(PREF_KEY_SECRET, accessToken.getTokenSecret());
					e.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
					finish();
				}
			}
		}
	}
	
	/**
	 * Check user already connected to twitter
	 * @return boolean
	 */
	private boolean isConnected() {
		// Only checks that a token is stored; it is not validated with Twitter.
		return mSharedPreferences.getString(PREF_KEY_TOKEN, null) != null;
	}

	/**
	 * Step1: Call OAuth Request (get Request Token)
	 */
	private void askOAuth() {
		// Builds a fresh client with the consumer key and secret and requests a token for
		// CALLBACK_URL. The web view receives the authentication URL under the "URL" extra. On
		// failure no web view opens and attemptedConnect stays false, so the next onResume tries
		// again.
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();

		configurationBuilder.setOAuthConsumerKey(consumerKey);
		configurationBuilder.setOAuthConsumerSecret(consumerSecret);
		Configuration configuration = configurationBuilder.build();
		twitter = new TwitterFactory(configuration).getInstance();

		try {
			requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			Intent i = new Intent(this, TwitterWebviewActivity.class);
			i.putExtra("URL", requestToken.getAuthenticationURL());
			startActivityForResult(i, TWITTER_AUTH_REQUEST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Function to logout from twitter
	 * It will just remove the saved access token
	 * */
	private void disconnectTwitter() {
		// Remove the saved token
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// After both keys are removed, isConnected returns false and the next share starts
		// sign-in.
		editor.remove(PREF_KEY_TOKEN);
		editor.remove(PREF_KEY_SECRET);
		editor.commit();
	}

	/**
	 * Init dialog
	 */
	protected void initTweetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tweet")
		.setCancelable(true)
		.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Finds the EditText by the id assigned below. Empty text or no connection skips
				// posting without a message. The dialog is dismissed either way, which finishes
				// the activity while any started task keeps running.
				EditText edit = (EditText) mTweetDialog.findViewById(R.id.edit1);

				if (edit != null) {
					String content = edit.getText().toString();

					if (!"".equals(content)) {
						// Do tweet
						if (NetworkHelper.isOnline(getApplicationContext())) {
							new SendTweetTask().execute(edit.getText().toString());
						}
					}
				}

				mTweetDialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mTweetDialog.dismiss();
			}
		});

		EditText editText = new EditText(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(params);
		// The id lets the positive button find this field through findViewById.
		editText.setId(R.id.edit1);
		editText.setText(mShareData.getDescription());
		builder.setView(editText);
		mTweetDialog = builder.create();
		mTweetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every way the dialog closes (post, cancel or back, since it is cancelable) hides
				// the keyboard and ends the activity.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				finish();
			}
		});
	}

	protected void sendTweet(String msg) throws Exception {
		// Empty strings are used if nothing is stored.
		String token = mSharedPreferences.getString(PREF_KEY_TOKEN, "");
		String secret = mSharedPreferences.getString(PREF_KEY_SECRET, "");

		AccessToken accessToken = new AccessToken(token, secret);
		// A separate client from the static one, configured with the consumer key and secret plus
		// the stored access token. A TwitterException from updateStatus goes up to SendTweetTask.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		twitter.setOAuthAccessToken(accessToken);
		twitter.updateStatus(msg);
	}

	class SendTweetTask extends AsyncTask<String, Void, TweetResult> {

		@Override
		protected TweetResult doInBackground(String... params) {
			TweetResult result;

			try {
				ShareTwitterActivity.this.sendTweet(params[0]);
				result = new TweetResult(true, null);
			} catch (TwitterException e) {
				result = new TweetResult(false, e.getErrorMessage());
			} catch (Exception e) {
				e.printStackTrace();
				result = new TweetResult(false, null);
			}

			return result;
		}

		@Override
		protected void onPostExecute(TweetResult result) {
			if (result.success) {
				// Uses the application context, which still exists after the dialog dismissal has
				// finished the activity.
				Toast.makeText(ShareTwitterActivity.this.getApplicationContext(), "Tweet successful", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ShareTwitterActivity.this.getApplicationContext(), 
						"Tweet failed" + (result.message != null ? " - " + result.message : ""), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Immutable carrier that passes the post outcome from the background thread to onPostExecute.
	 */
	private static class TweetResult {
		private final boolean success;
		private final String message;

		TweetResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}
}
