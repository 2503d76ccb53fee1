/*
 * Collects a registration form, checks its fields in a fixed order and posts them to the register
 * service. A Facebook login can fill in the name and email first. Date of birth and country come
 * from dialogs built in onCreateDialog, and gender comes from a DialogGenderFragment that reports
 * back through onGenderSelect; signUp reads the values these leave in the field views,
 * selectedCountry and mGender. Network replies arrive in onJSONReceived: a register reply yields
 * login data that is stored and then used to ask for user info, and the user info reply sets the
 * logged user and opens SyncActivity. Failures reach onConnectionFailed, which clears the loading
 * state and the processingRegistration flag.
 */
package net.valvarex.android.stylitics.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CountryList;
import net.valvarex.android.stylitics.custom.PlusEditText;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.DialogGenderFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.MobileAppTrackerHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both sign-up buttons, as the callback target of its
 * NetworkHelper and as the callback of the gender dialog.
 */
public class SignUpActivity extends BaseActivity implements
        View.OnClickListener, NetworkHelper.NetworkHelperCallbacks, DialogGenderFragment.DialogGenderCallbacks {

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    public static final int DIALOG_ID_DATE = 1;

    public static final int DIALOG_ID_COUNTRIES = 2;

    public static final String LOG_TAG = "SignUpActivity";

    public PlusEditText first_name;

    public PlusEditText last_name;

    public PlusEditText email;

    public PlusEditText password;

    public PlusEditText country;

    public PlusEditText date_of_birth;

    public PlusEditText zip_code;

    public NetworkHelper mNetworkHelper;

    /**
     * Set only by the country list dialog; signUp sends this object's code, while the text field
     * shows only its name.
     */
    public CountryList.Country selectedCountry;
    private MobileAppTrackerHelper mMobileAppTrackerHelper;
    /**
     * Stays null until the gender dialog reports a choice; signUp accepts only Male or Female and
     * treats any other value as not chosen.
     */
    public UserModel.Gender mGender;

    /**
     * The legacy showDialog mechanism calls this once per id and reuses the dialog it returns, so
     * the date picker's starting date is fixed when it is first opened. An unknown id returns
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_ID_DATE:

                final Calendar c = Calendar.getInstance();
                // Starts the picker on today's month and day, twenty years back, so the user
                // scrolls less to reach a typical birth year.
                int cyear = c.get(Calendar.YEAR) - 20;
                int cmonth = c.get(Calendar.MONTH);
                int cday = c.get(Calendar.DAY_OF_MONTH);

                // DatePickerDialog is an AlertDialog, so both branches can share the one dialog
                // variable.
                dialog = new DatePickerDialog(this, mDateSetListener,
                        cyear, cmonth, cday);
                break;
            case DIALOG_ID_COUNTRIES:
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        SignUpActivity.this);
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle(getString(R.string.country));
                // ArrayAdapter with simple_list_item_1 shows each Country by its toString.
                final ArrayAdapter<CountryList.Country> arrayAdapter = new ArrayAdapter<CountryList.Country>(
                        SignUpActivity.this,
                        android.R.layout.simple_list_item_1, CountryList.getCountries());
                builderSingle.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Tapping a row in an adapter-backed AlertDialog also dismisses the dialog, so
                // this listener only has to record the choice.
                builderSingle.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the tapped row's position in the adapter.
                                selectedCountry = arrayAdapter.getItem(which);
                                country.setText(selectedCountry.getName());
                            }
                        });
                dialog = builderSingle.create();
                break;
        }

        return dialog;

    }

    /**
     * The picker's monthOfYear is zero-based, as Calendar.set expects, so it passes straight
     * through. For example, monthOfYear 2 and day 3 format as "03/03/" followed by the year, and
     * signUp later turns the slashes into dashes.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            String date_selcted = (String) DateFormat.format("MM/dd/yyyy", c);
            date_of_birth.setText(date_selcted);
        }
    };

    /**
     * Builds the form, wires every listener and prepares the Facebook callback. callbackManager
     * must exist before a Facebook login result comes back through onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransitionEnter();
        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_signup);
        // Kept so onJSONReceived can persist the login returned by the register service.
        mLoginStorage = new LoginStorageManager(getApplicationContext());

        TextView tvAgreeLink = (TextView) findViewById(R.id.agreementTextLink);
        tvAgreeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = Utils.getBrowserIntent(getApplicationContext(), Uri.parse(TERMS_OF_USE_URL));
                startActivity(browserIntent);
            }
        });

        /* TITLE */
        mTitleBar.setTitle(getString(R.string.sign_up_lc));
        showBackButton();

        /* BUTTONS */
        findViewById(R.id.button_signup_facebook).setOnClickListener(this);
        mSignupBtn = (PlusTextView) findViewById(R.id.button_signup);
        mSignupBtn.setOnClickListener(this);

        /* FIELDS */
        first_name = (PlusEditText) findViewById(R.id.first_name);
        last_name = (PlusEditText) findViewById(R.id.last_name);
        email = (PlusEditText) findViewById(R.id.email);
        password = (PlusEditText) findViewById(R.id.password);
        date_of_birth = (PlusEditText) findViewById(R.id.date_of_birth);
        date_of_birth.setInputType(InputType.TYPE_NULL); // disable soft
        // keyboard
        date_of_birth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ID_DATE);
            }
        });

        zip_code = (PlusEditText) findViewById(R.id.zip_code);
        country = (PlusEditText) findViewById(R.id.country);
        country.setInputType(InputType.TYPE_NULL); // disable soft
        // keyboard
        country.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ID_COUNTRIES);
            }
        });
        mGenderTv = (PlusTextView) findViewById(R.id.gender);
        mGenderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always opens with Unspecified preselected rather than the current
                // mGender; the choice comes back through onGenderSelect.
                DialogGenderFragment passowrdConfirm = DialogGenderFragment.newInstance(UserModel.Gender.Unspecified, SignUpActivity.this);
                passowrdConfirm.show(getSupportFragmentManager(), "dialog_gender");
            }
        });

        ScrollView scrollMain = (ScrollView) findViewById(R.id.scrollView);
        // A focusable scroll view that takes focus before its children can hold focus itself,
        // which lets requestFocusFromTouch below pull focus off the fields.
        scrollMain.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollMain.setFocusable(true);
        scrollMain.setFocusableInTouchMode(true);
        // Touching the scroll view takes the focus away from the fields
        scrollMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                // Returning false leaves the touch unconsumed, so scrolling still works.
                return false;
            }
        });

        // The helper calls back into onJSONReceived and onConnectionFailed on this activity.
        mNetworkHelper = new NetworkHelper(this);
        mMobileAppTrackerHelper = new MobileAppTrackerHelper(getApplicationContext());


        callbackManager = CallbackManager.Factory.create();
        // Results reach this callback only through callbackManager.onActivityResult, which
        // onActivityResult below calls.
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
                // After an authorization error while a token is still current, the session is
                // logged out so that a later login starts anew.
                if (error instanceof FacebookAuthorizationException
                        && AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager returns false for results that are not Facebook logins, and then the
        // loading indicator is hidden here. Facebook results hide it in processFacebookConnect.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
            hideLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransitionExit();
    }


    public void onToggle(View view) {
        ((RadioGroup) view.getParent()).check(0);
        ((RadioGroup) view.getParent()).check(view.getId());
    }

    /**
     * The Facebook button asks for the read permissions defined in SignInActivity; the outcome
     * returns through onActivityResult to the callback registered in onCreate.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_signup_facebook) {
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    SignInActivity.PERMISSIONS_FB);
        } else if (v.getId() == R.id.button_signup) {
            signUp();
        }
    }

    /**
     * Hides the sign-up button while the soft keyboard is open and shows it again 200 ms after the
     * keyboard closes.
     */
    @Override
    public void onSoftKeyboardStateChanged(final boolean isOpen) {
        if (isOpen) {
            mSignupBtn.setVisibility(View.GONE);
        } else {
            mSignupBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSignupBtn.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    /**
     * Checks first name, last name, email, password, date of birth, zip code, country and gender
     * in that order. The first check that fails shows a toast, usually moves focus to that field
     * and sends nothing. When every check passes, it posts the form and logs an analytics event.
     */
    protected void signUp() {

        String valueFirstName = first_name.getText().toString();
        String valueLastName = last_name.getText().toString();
        String valueEmail = email.getText().toString();
        String valuePassword = password.getText().toString();
        String valueDateOfBirth = date_of_birth.getText().toString();
        String valueZipCode = zip_code.getText().toString();
        String valueCountry;
        // With no country chosen, this stays null and the country check further down rejects the
        // form.
        if (selectedCountry != null) {
            valueCountry = selectedCountry.getCode();
        } else {
            valueCountry = null;
        }
        // An empty string marks "no gender", which covers both null and Unspecified.
        String valueSex = "";
        if (mGender == UserModel.Gender.Male || mGender == UserModel.Gender.Female) {
            if (mGender == UserModel.Gender.Male) {
                valueSex = "male";
            } else {
                valueSex = "female";
            }
        }
        if (valueFirstName.isEmpty()) {
            Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.first_name), Toast.LENGTH_LONG)
                    .show();
            first_name.requestFocus();
        } else if (valueLastName.isEmpty()) {
            Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.last_name), Toast.LENGTH_LONG)
                    .show();
            last_name.requestFocus();
        } else if (valueEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(valueEmail)
                .matches()) {
            Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.email_address), Toast.LENGTH_LONG)
                    .show();
            email.requestFocus();
        } else {
            if (valuePassword.isEmpty()) {
                // An empty password is rejected only when no Facebook login has set these fields.
                // Otherwise a random UUID string becomes the password, so an account created
                // through Facebook still has one.
                if (facebookToken.isEmpty() && facebookId.isEmpty()) {
                    Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.password), Toast.LENGTH_LONG).show();
                    password.requestFocus();
                    return;
                } else {
                    valuePassword = UUID.randomUUID().toString();
                }
            } else if (valuePassword.length() < 6) {
                Toast.makeText(SignUpActivity.this, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                password.requestFocus();
                return;
            }

            if (valueDateOfBirth.isEmpty()) {
                Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.date_of_birth), Toast.LENGTH_LONG)
                        .show();
                date_of_birth.requestFocus();
            } else if (valueZipCode.isEmpty() && "US".equals(valueCountry)) {
                Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.zip_code_lc), Toast.LENGTH_LONG)
                        .show();
                zip_code.requestFocus();
            } else if (valueCountry == null || valueCountry.isEmpty()) {
                Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.country), Toast.LENGTH_LONG)
                        .show();
                country.requestFocus();
            } else if (valueSex == null || valueSex.isEmpty()) {
                Toast.makeText(SignUpActivity.this, getString(R.string.please_enter) + " " + getString(R.string.gender), Toast.LENGTH_LONG).show();
            } else {
                // The confirmation is set to the same value as the password, so the two always
                // match.
                HttpRequest request = new HttpRequest(
                        StyliticsCommon.Services.REGISTER.url,
                        HttpRequest.REQUEST_METHOD.POST);
                request.setParameter("user[password_confirmation]", valuePassword);
                request.setParameter("user[first_name]", valueFirstName);
                request.setParameter("user[last_name]", valueLastName);
                request.setParameter("user[email]", valueEmail);
                request.setParameter("user[password]", valuePassword);
                // Turns the picker's MM/dd/yyyy text into MM-dd-yyyy for the server.
                request.setParameter("user[birthday]", valueDateOfBirth.replace('/', '-'));
                request.setParameter("user[country]", valueCountry);
                request.setParameter("user[zip_code]", valueZipCode);
                request.setParameter("user[gender]", valueSex);
                // Facebook credentials are sent only when both id and token are present.
                if (!facebookId.isEmpty() && !facebookToken.isEmpty()) {
                    request.setParameter("user[fb_id]", facebookId);
                    request.setParameter("user[fb_token]", facebookToken);
                }

                try {
                    // The loading indicator stays up until onJSONReceived or onConnectionFailed
                    // hides it.
                    showLoading(getString(R.string.loading));
                    mNetworkHelper.loadURLString(request, StyliticsCommon.Services.REGISTER.id);
                    // Set only after loadURLString returns without throwing; the catch below
                    // resets it along with the loading indicator.
                    processingRegistration = true;
                    // The analytics event carries names, country code and gender, but not the
                    // email or password.
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("first_name", valueFirstName));
                    nameValuePairs.add(new BasicNameValuePair("last_name", valueLastName));
                    nameValuePairs.add(new BasicNameValuePair("country", valueCountry));
                    nameValuePairs.add(new BasicNameValuePair("gender", valueSex));
                    MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Sign Up", nameValuePairs);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    processingRegistration = false;
                    hideLoading();
                }
            }
        }
    }

    /**
     * Stores the Facebook id and token first, so signUp can use them even if the profile request
     * fails. It then asks the Graph API's "me" node for four fields and fills the form from the
     * reply. Every path through the callback hides the loading indicator.
     */
    protected void processFacebookConnect(LoginResult loginResult) {
        showLoading(getString(R.string.loading));

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, email, first_name, last_name");

	facebookId = loginResult.getAccessToken().getUserId();
	facebookToken = loginResult.getAccessToken().getToken();

        GraphRequest request = new GraphRequest(
                loginResult.getAccessToken(),
                "me",
                parameters,
                null,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response == null) {
                            hideLoading();
                        } else {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                JSONObject me = response.getJSONObject();
                                if (me == null) {
                                    hideLoading();
                                } else {
                                    // optString returns an empty string for a missing field, so a
                                    // profile without an email leaves the email field empty.
                                    String id = me.optString("id");
                                    String strEmail = me.optString("email");
                                    String firstName = me.optString("first_name");
                                    String lastName = me.optString("last_name");

                                    mMobileAppTrackerHelper.getTracker().setFacebookUserId(id);

                                    first_name.setText(firstName);
                                    last_name.setText(lastName);
                                    email.setText(strEmail);

                                    // Moves focus to the password, the next field the user is
                                    // likely to fill, though signUp accepts it empty once the
                                    // Facebook id and token are set.
                                    password.requestFocus();

                                    hideLoading();
                                }
                            } else {
                                hideLoading();
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Reads the token and user id that onJSONReceived has just placed in mApplication, so it must
     * run after setLoginData. The reply goes to onJSONReceived under the USER_INFO id.
     */
    private void loadUserData() {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USER_INFO.url).setParameter(
                "auth_token",
                mApplication.getLoginData().getToken()).setParameter(
                "user_id",
                mApplication.getLoginData().getUserId());
        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_INFO.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on serviceId. A register reply leads to a user info request, and a user info
     * reply finishes the sign-up.
     */
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        if (serviceId == StyliticsCommon.Services.REGISTER.id) {
            // The indicator is hidden as soon as registration answers, so the user info request
            // that follows runs without it.
            hideLoading();
            MyLoginManager.LoginData data;
            try {
                // The reply must contain token, user_id and gender. If any is missing, getString
                // or getInt throws, the user sees a connection toast and no user info is
                // requested.
                data = new MyLoginManager.LoginData(object.getString("token"), object.getInt("user_id"), object.getString("gender"));
                mApplication.setLoginData(data);
                // The login is stored both in the application and in persistent storage before
                // loadUserData reads it back.
                mLoginStorage.setUser(data.getToken(), data.getUserId(), data.getGender());

            } catch (JSONException e) {
                Toast.makeText(SignUpActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }

            loadUserData();
        } else if (serviceId == StyliticsCommon.Services.USER_INFO.id) {
            UserModel userModel = UserModel.fromJson(object);
            // A parsed id of 0 counts as a failed lookup. It is handed to onConnectionFailed with
            // a null result, and because the id is USER_INFO that shows the generic connection
            // toast.
            if (userModel.getId() == 0) {
                onConnectionFailed(null, serviceId, null);
            } else {
                processingRegistration = false;
                mApplication.setLoggedUser(userModel);
                hideLoading();

                // Clears the gender-specific tables in the local database before the new user's
                // sync starts.
                StyliticsApplication.deleteGenderSpecificTables(mDbHelper);

                mMobileAppTrackerHelper.measureAction("registration", userModel);
                // Finishing after starting SyncActivity removes the sign-up screen from the back
                // stack.
                startSingleActivity(SyncActivity.class);
                finish();
            }
        } else {
            hideLoading();
        }
    }

    /**
     * For register failures, it tries to read the response body as JSON and show its "errors"
     * value. Any exception on that path, and any failure from another service, shows the generic
     * connection toast instead.
     */
    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        hideLoading();
        processingRegistration = false;
        if (serviceId == StyliticsCommon.Services.REGISTER.id) {
            try {
                JSONObject object = null;
                if (resultObj != null) {
                    object = NetworkHelper.byteArrayBufferToJSONObject(resultObj
                            .getByteArrayBuffer());
                }
                if (object.has("errors")) {
                    Toast.makeText(SignUpActivity.this, object.getString("errors"), Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(SignUpActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
                }

                // Returning here stops the generic toast at the end from showing a second time.
                return;
            } catch (Exception e) {
                Toast.makeText(SignUpActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }
        }
        Toast.makeText(SignUpActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
    }

    private LoginStorageManager mLoginStorage;
    private CallbackManager callbackManager;
    public PlusTextView mSignupBtn;
    public static final String TERMS_OF_USE_URL = "https://www.fashionapp.example/terms_of_use?terms=true";
    /**
     * Set true once the register request is sent, and false on failure or when user info is
     * accepted.
     */
    public boolean processingRegistration = false;

    /**
     * These start as empty strings, not null, so signUp can call isEmpty on them before any
     * Facebook login.
     */
    private String facebookToken = "";
    private String facebookId = "";
    public PlusTextView mGenderTv;

    /**
     * Shows the chosen gender's label and stores it for signUp's gender check.
     */
    @Override
    public void onGenderSelect(UserModel.Gender gender) {
        mGenderTv.setText(UserModel.getGenderString(this, gender));
        mGender = gender;
    }
}
