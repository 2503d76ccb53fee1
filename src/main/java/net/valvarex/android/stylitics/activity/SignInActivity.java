/*
 * Signs a user in with either email and password or a Facebook login, then loads the user profile
 * and moves on to the sync screen. Both paths build a MyLoginManager with different credentials
 * and show a loading indicator. Its callback onLoginSuccess stores the token, user id and gender,
 * then requests USER_INFO through NetworkHelper, whose onJSONReceived opens SyncActivity. Login
 * failures, network failures and a profile with id 0 all end in onLoginFail. The Facebook callback
 * manager is created in init during onCreate, before onActivityResult passes results to it.
 */
package net.valvarex.android.stylitics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.MobileAppTrackerHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements View.OnClickListener,
MyLoginManager.LoginManagerCallbacks, NetworkHelper.NetworkHelperCallbacks {

	public static final List<String> PERMISSIONS_FB = Arrays.asList("email", "public_profile");
	
	/**
	 * Static, so it outlives this activity instance: init puts it back into the email field, and
	 * userSigned resets it to empty.
	 */
	private static String mLastEnteredEmail = "";
	private CallbackManager callbackManager;
	/**
	 * Static flag set in onStart and cleared in onStop; onLoginFail shows its alert dialog only
	 * while this is true.
	 */
	private static boolean msActivityRunning = false;
	private NetworkHelper mNetworkHelper;
	private LoginStorageManager mLoginStorage;
	/**
	 * Service id that a partial sync resumes from. It stays 0 unless the stored login has a token,
	 * the same user id and the same gender as the new login; a positive value is passed to
	 * SyncActivity.
	 */
	private int mStartSyncFromService = 0;
	/**
	 * Set to false only when the stored gender equals the new login's gender; while true, a full
	 * sync deletes the gender-specific tables first.
	 */
	private boolean mClearGenderSpecificNomenclatures = true;
	private MobileAppTrackerHelper mMobileAppTrackerHelper;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signin);

		mLoginStorage = new LoginStorageManager(getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		init();
	}
	
	public void onStart()
	{
		super.onStart();
		
		msActivityRunning = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A user who is already logged in skips this screen; finish removes it so Back cannot
		// return here.
		if(mApplication != null && mApplication.isLoggedInManual())
		{
			@SuppressWarnings("rawtypes")
			Class actClassName = mApplication.getAfterLoginClass();
			
			startSingleActivity(actClassName);
			
			finish();
		}
	}
	
	public void onStop()
	{
		super.onStop();
		
		msActivityRunning = false;
	}

	private void init()
	{
		mNetworkHelper = new NetworkHelper(this);
		
		mMobileAppTrackerHelper = new MobileAppTrackerHelper(getApplicationContext());

		PlusTextView buttonLogin = (PlusTextView) findViewById(R.id.button_signin);
		buttonLogin.setOnClickListener(this);

		PlusTextView buttonRegister = (PlusTextView) findViewById(R.id.button_signup);
		buttonRegister.setOnClickListener(this);

		View buttonFConnect = findViewById(R.id.button_fconnect);
		buttonFConnect.setOnClickListener(this);

		PlusTextView buttonForgotPassword = (PlusTextView) findViewById(R.id.text_forgot_password);
		buttonForgotPassword.setPaintFlags(buttonForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		buttonForgotPassword.setOnClickListener(this);

		((EditText)findViewById(R.id.password)).setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Reacts only to ACTION_DOWN, so one Enter press starts one sign-in; returning
				// true consumes the key, while other keys fall through to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
			        switch (keyCode)
			        {
				        case KeyEvent.KEYCODE_ENTER:
				        	signInFromForm();
				        	return true;
				        default:
				        	break;
			        }
				
				return false;
			}
		});
		
		EditText email = (EditText)findViewById(R.id.email);
		
		email.setText(mLastEnteredEmail);
		
		View container = findViewById(R.id.container);

		container.setBackgroundDrawable(Utils.loadBitmapDrawableRGB565(this, R.drawable.reside_background));
		
		// Facebook
	    callbackManager = CallbackManager.Factory.create();
	    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {			
	    			@Override
	    			public void onSuccess(LoginResult loginResult) {
	    				processFacebookConnect(loginResult);
	    			}
	    
	    			@Override
	    			public void onCancel() {				
	    			}
	    
	    			@Override
	    			public void onError(FacebookException error) {
	    				
	    				// Only an authorization error with a current access token logs out of
	    				// Facebook; cancel and other errors do nothing.
	    				if ((error instanceof FacebookAuthorizationException)) {
	    					if (AccessToken.getCurrentAccessToken() != null) {
	    						LoginManager.getInstance().logOut();
	    					}					
	    				}	
	    			}
	    });
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // When the callback manager does not handle this result, the loading indicator is hidden
	    // here.
	    if(!callbackManager.onActivityResult(requestCode, resultCode, data)){
	    	hideLoading();
	    }	
	}
	
	public void onClick(View view)
	{
		// The flags only matter for the forgot-password and sign-up screens; the two sign-in
		// branches ignore this intent.
		final Intent intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		switch (view.getId())
		{
		case R.id.button_fconnect:
			signInFacebook(); //obtain the facebook_token first
			break;
		case R.id.button_signin:
			signInFromForm();
			break;
		case R.id.text_forgot_password:
			intent.setClass(this, ForgottenPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.button_signup:
			intent.setClass(this, SignUpActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Called on both login success and failure, so the Facebook session is logged out after each
	 * attempt.
	 */
	private void removeFbSessionCallback(){		
	    LoginManager.getInstance().logOut();
	}
	
    
    private void signInFacebook()
    {
    	LoginManager.getInstance().logInWithReadPermissions(this, PERMISSIONS_FB);
    }
    
    private void trackSignIn(String method)
    {
    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	
    	nameValuePairs.add(new BasicNameValuePair("method", method));
    	
    	MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Sign In", nameValuePairs);
    }
    
    /**
     * Returns true when every element of subset is in superset, for example ["email"] against
     * PERMISSIONS_FB; an empty subset gives true.
     */
    private static boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {
        
    	for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	protected void signInFromForm()
	{
		final EditText email = (EditText)findViewById(R.id.email);
		final EditText password = (EditText)findViewById(R.id.password);

		final String valueEmail = email.getText().toString();
		final String valuePassword = password.getText().toString();
		
		// Stored before any check, so even an empty or rejected email is shown again the next time
		// the screen opens.
		mLastEnteredEmail = valueEmail;
		
		startSignIn(valueEmail, valuePassword);
	}

	private void startSignIn(String valueEmail, String valuePassword)
	{
		// If either field is empty, nothing happens: no loading indicator, no tracking and no
		// message.
		if(!valueEmail.equals("") && !valuePassword.equals(""))
		{
			showLoading(getString(R.string.loading));
		
			final MyLoginManager myLoginManager = new MyLoginManager(this, new MyLoginManager.LoginCredentialsNormal(valueEmail, valuePassword), this);
	        myLoginManager.login();
	        
	        trackSignIn("normal");
		}
	}
	
	private void loadUserData()
	{
		// Reads the token and user id that onLoginSuccess stored in the application, so it must
		// run after setLoginData.
		HttpRequest httpRequest = new HttpRequest(StyliticsCommon.Services.USER_INFO.url).
				setParameter("auth_token", mApplication.getLoginData().getToken()).
				setParameter("user_id", mApplication.getLoginData().getUserId());
		
		try {
			mNetworkHelper.loadURLString(httpRequest, StyliticsCommon.Services.USER_INFO.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoginSuccess(MyLoginManager.LoginData loginData) {
		removeFbSessionCallback();
		
		// The old login must be compared before setUser overwrites it. For example, stored user 42
		// with gender "f" and a new login for 42 with gender "f" takes the partial-sync id and
		// keeps the gender tables. A new login for 42 with gender "m" leaves the id at 0 and
		// clears the tables.
		if(mLoginStorage.getToken() != null &&
				mLoginStorage.getUserId() == loginData.getUserId() &&
				mLoginStorage.getGender() != null &&
				mLoginStorage.getGender().equals(loginData.getGender()))
		{
			mStartSyncFromService = mApplication.getPartialSyncStartServiceId();
		}
		
		if(mLoginStorage.getGender() != null &&
				mLoginStorage.getGender().equals(loginData.getGender()))
		{
			mClearGenderSpecificNomenclatures = false;
		}
		
		mLoginStorage.setUser(loginData.getToken(), loginData.getUserId(), loginData.getGender());
		
		mApplication.setLoginData(loginData);
		
		loadUserData();
	}

	@Override
	public void onLoginFail(int code) {
		removeFbSessionCallback();
		hideLoading();
		if(msActivityRunning)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// Code 1 is a connection error, which onConnectionFailed also sends; code 2 means
			// invalid credentials. Any other code shows the dialog with only an icon and OK.
			if(code == 1)
			{
				b.setMessage(R.string.error_invalid_connection);
			}
			else if(code == 2)
			{
				b.setMessage(R.string.error_invalid_credentials);
			}
			b.setIcon(android.R.drawable.ic_dialog_alert);
	        b.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        });
	        b.show();
		}
	}

	@Override
	public void onJSONReceived(JSONObject jSONObject, Integer serviceId, Object userObj) {
		if(serviceId == StyliticsCommon.Services.USER_INFO.id)
		{
			UserModel userModel = UserModel.fromJson(jSONObject);
			
			// A profile with id 0 counts as a failed load and goes through onConnectionFailed to
			// the connection-error dialog.
			if(userModel.getId() == 0)
			{
				onConnectionFailed(null, serviceId, null);
			}
			else
			{
				mApplication.setLoggedUser(userModel);
				
				hideLoading();
				
				// A positive partial-sync id is passed as the "start_from_service_id" extra.
				// Otherwise a full sync starts, after any gender-specific tables are deleted and
				// the login is reported to the tracker.
				if(mStartSyncFromService > 0)
				{
					Intent intent = new Intent().setClass(this, SyncActivity.class);
					
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					intent.putExtra("start_from_service_id", mStartSyncFromService);
					
					startActivity(intent);
	    			
	    			finish();
				}
				else
				{
					if(mClearGenderSpecificNomenclatures)
					{
						StyliticsApplication.deleteGenderSpecificTables(mDbHelper);
					}
					
					mMobileAppTrackerHelper.measureAction("login", userModel);
					
					startSingleActivity(SyncActivity.class);					
				}
				
				finish();
			}
		}
		else
		{
			// Results for any other service id only hide the loading indicator.
			hideLoading();
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult asyncURLConnectionResult, Integer serviceId, Object obj) {
		onLoginFail(1);
	}
	
	protected void processFacebookConnect(LoginResult loginResult)
	{
		showLoading(getString(R.string.loading));

		// The Facebook user id and access token become the credentials sent to the backend login.
		final String id = loginResult.getAccessToken().getUserId();
		final String token = loginResult.getAccessToken().getToken();

		final MyLoginManager myLoginManager = new MyLoginManager(this, new MyLoginManager.LoginCredentialsFacebook(token, id), this);
	    myLoginManager.login();
	    
	    trackSignIn("facebook");
	    
	    mMobileAppTrackerHelper.getTracker().setFacebookUserId(id);
	}
	
	/**
	 * Resets the remembered email, so the next sign-in screen opens with the field blank.
	 */
	public static void userSigned()
	{
		mLastEnteredEmail = "";
	}

}
