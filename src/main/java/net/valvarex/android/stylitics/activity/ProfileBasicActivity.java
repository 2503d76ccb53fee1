/*
 * Shows and edits the logged-in user's basic profile: name, email, zip code, country, birth date,
 * gender, password and avatar photo. On creation it fills the fields from the cached logged user,
 * then asks the server for current user info and fills them again when a valid user comes back.
 * Leaving the screen with the required fields filled does three things in order: it copies the
 * cached user, writes the edits into the cached user at once, and sends a PUT. A failed save
 * restores the copy. A picked or taken photo may go through a crop, is then resized and previewed,
 * and is uploaded by a separate multipart POST, while dialog fragments report date, gender and
 * password choices back through callbacks that set the fields the save reads.
 */
package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CountryList;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmPasswordFragment;
import net.valvarex.android.stylitics.fragment.DialogDateFragment;
import net.valvarex.android.stylitics.fragment.DialogGenderFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyHttpManager;
import net.valvarex.android.stylitics.network.MyHttpTask;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.service.LoaderService;
import net.valvarex.android.stylitics.util.BitmapUtils;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBasicActivity extends BaseActivity implements View.OnClickListener, NetworkHelper.NetworkHelperCallbacks, MyHttpTask.HttpTaskCallbacks, DialogDateFragment.DialogDateCallbacks, DialogConfirmPasswordFragment.DialogConfirmPasswordCallbacks, DialogGenderFragment.DialogGenderCallbacks {
    /**
     * Intent extras. When either is true, processIntent opens the camera or the gallery right
     * after the screen is built. Take-photo is checked first, so it wins if both are set.
     */
    public static final String EXTRA_TAKE_PHOTO = "photo_take";
    public static final String EXTRA_CHOOSE_PHOTO = "photo_choose";

    private ImageView mIvPhoto;
    /**
     * Single target file for camera output, gallery copies and crops. Every photo path writes into
     * this one "photo.jpg" file.
     */
    private File mPhoto;
    /**
     * Panel holding the photo source choices. Tapping the photo shows it, and any option tap hides
     * it again.
     */
    private View mOptionbar;

    /**
     * Downsampled preview of the last chosen photo. Once it is set, updatePhoto shows it instead
     * of the remote avatar.
     */
    private Bitmap mBmpPhoto;

    private NetworkHelper mNetworkHelper;
    private DisplayImageOptions mImageOptions;
    public Handler mHandler;

    /**
     * Country picked in the dialog during this visit. While it is null, saves fall back to the
     * text currently shown in the country view.
     */
    protected CountryList.Country mSelectedCountry;

    private EditText mEtFirstName;
    private EditText mEtLastName;
    private EditText mEtEmail;
    private EditText mEtZipCode;

    private TextView mTvCountry;
    private TextView mTvDOB;
    /**
     * Birth date that was loaded or chosen. If the user has none it stays null, and the save then
     * leaves out the birthday parameter.
     */
    private Date mDOB;
    private final String TAG_DATE = "date_dialog";
    private final String TAG_COUNTRY = "country";
    private final String TAG_PASSWORD_CONFIRM = "dialog_password_confirm";
    private final String TAG_GENDER = "dialog_gender";

    private TextView mTvPassword;
    private TextView mTvGender;
    /**
     * Gender selection, kept apart from the gender label. Unspecified means the save sends no
     * gender parameter.
     */
    private UserModel.Gender gender = UserModel.Gender.Unspecified;

    /**
     * Set during a save so the response handlers know which toasts to show. Both flags are cleared
     * once a USERS response or failure is handled.
     */
    private boolean mIsPasswordChanged = false;
    private boolean mIsEmailChanged = false;
    /**
     * Copy of the cached user's editable fields, taken before an optimistic save and used to roll
     * back if the save fails.
     */
    public UserModel mUserBeforeUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransitionEnter();
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_profile_basic_inc);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // init must run before processIntent, because onOptionItemClick uses mPhoto and
        // mOptionbar, which init assigns.
        init();

        processIntent(getIntent());
    }

    /**
     * Builds a throwaway View carrying the option id, so the same handler the option bar buttons
     * use can start the camera or the gallery.
     */
    private void processIntent(Intent intent) {
        final boolean isTakePhoto = intent.getBooleanExtra(EXTRA_TAKE_PHOTO, false);
        final boolean isChoosePhoto = intent.getBooleanExtra(EXTRA_CHOOSE_PHOTO, false);
        if (isTakePhoto) {
            final View tmpView = new View(this);
            tmpView.setId(R.id.dlg_take_photo);
            onOptionItemClick(tmpView);
        }else if (isChoosePhoto) {
            final View tmpView = new View(this);
            tmpView.setId(R.id.dlg_choose_from_gallery);
            onOptionItemClick(tmpView);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Back to normal
        overridePendingTransitionExit();
    }

    /**
     * Wires up the views and listeners and shows the cached data immediately, then asks the server
     * for current data. populateViews runs again when the USER_INFO response arrives.
     */
    private void init() {
        mHandler = new Handler();

        mTitleBar.setTitle(getString(R.string.my_basic_info));
        mTitleBar.showBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processBackPress();
            }
        });

        // The placeholder image follows the cached user's gender: Female gets the female empty
        // profile, and any other value gets the male one.
        mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(mApplication
                .getLoggedUser().getGender() == UserModel.Gender.Female ? R.drawable.empty_profile_female
                : R.drawable.empty_profile_male);

        mNetworkHelper = new NetworkHelper(this);

        mEtFirstName = (EditText) findViewById(R.id.first_name);
        mEtLastName = (EditText) findViewById(R.id.last_name);
        mEtEmail = (EditText) findViewById(R.id.email);
        mEtZipCode = (EditText) findViewById(R.id.zip_code);
        mTvCountry = (TextView) findViewById(R.id.country);
        mTvDOB = (TextView) findViewById(R.id.dob);
        mTvPassword = (TextView) findViewById(R.id.password);
        mTvGender = (TextView) findViewById(R.id.gender);

        mIvPhoto = (ImageView) findViewById(R.id.image_profile);

        findViewById(R.id.change_picture).setOnClickListener(this);
        mIvPhoto.setOnClickListener(this);

        mTvDOB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(TAG_DATE);
            }
        });

        mTvCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(TAG_COUNTRY);

                // Hides the keyboard so it does not cover the country list.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTvCountry.getWindowToken(), 0);
            }
        });

        mTvPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(TAG_PASSWORD_CONFIRM);
            }
        });

        mTvGender.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(TAG_GENDER);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTvCountry.getWindowToken(), 0);
            }
        });

        mPhoto = HelperChoosePhoto.getPhotoFile(this, "photo.jpg");

        mOptionbar = findViewById(R.id.optionbar);

        populateViews();

        loadUserData();
    }

    /**
     * Returns without touching the views when there is no cached user or its id is 0. Besides
     * filling the views, it syncs gender and mDOB, because the save reads those fields rather than
     * the views for gender and date.
     */
    private void populateViews() {

        if ((mApplication.getLoggedUser() == null)
                || (mApplication.getLoggedUser().getId() == 0))
            return;

        UserModel user = mApplication.getLoggedUser();

        updatePhoto(user);

        mEtFirstName.setText(user.getNameFirst());
        mEtLastName.setText(user.getNameLast());
        mTvCountry.setText(user.getCountry());

        mEtEmail.setText(user.getEmail());
        mEtZipCode.setText(user.getZipCode());
        mTvGender.setText(UserModel.getGenderString(this, user.getGender()));
        gender = user.getGender();

        // A null birth date leaves both the label and mDOB as they were.
        if (user.getDob() != null) {
            mTvDOB.setText(new SimpleDateFormat(
                    StyliticsCommon.DATE_FORMAT_SIMPLE,
                    StyliticsCommon.DEFAULT_LOCALE).format(user.getDob()));
            mDOB = user.getDob();
        }
    }

    /**
     * A local preview takes priority over the remote avatar. Otherwise the image loader is given
     * the avatar URL, or an empty URI when HelperProfilebar reports the avatar as missing, so the
     * placeholder from mImageOptions appears.
     */
    private void updatePhoto(UserModel user) {
        if (mBmpPhoto != null) {
            mIvPhoto.setImageBitmap(mBmpPhoto);
        } else {
            boolean isMissingAvatar = HelperProfilebar.isMissingAvatar(user
                    .getAvatarUrl());

            ImageLoader.getInstance().displayImage(
                    isMissingAvatar ? "" : user.getAvatarUrl(), mIvPhoto,
                    mImageOptions);
        }
    }

    /**
     * Requests USER_INFO for the logged user using the token and user id. The answer comes back to
     * onJSONReceived under the USER_INFO id. A malformed URL only prints the stack trace, which
     * leaves the cached data on screen.
     */
    private void loadUserData() {

        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USER_INFO.url)
                .setParameter("auth_token", mApplication.getLoginData().getToken())
                .setParameter("user_id", mApplication.getLoginData().getUserId());

        try {
            mNetworkHelper.loadURLString(request,
                    StyliticsCommon.Services.USER_INFO.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Nothing happens if the resize fails. The preview is sampled to about PHOTO_TN_WIDTH x
     * PHOTO_TN_HEIGHT, while the resized file itself is uploaded.
     */
    private void setPhoto() {
        // Order matters here. mBmpPhoto must be set before updatePhoto runs, because updatePhoto
        // shows that preview in place of the remote avatar.
        if (HelperChoosePhoto.resizePhoto(mPhoto)) {
            mBmpPhoto = BitmapUtils.decodeSampledBitmapFromFile(
                    mPhoto.getAbsolutePath(), HelperChoosePhoto.PHOTO_TN_WIDTH, HelperChoosePhoto.PHOTO_TN_HEIGHT);

            updatePhoto(mApplication.getLoggedUser());

            uploadFile(mPhoto);
        }
    }

    /**
     * Dispatches on the tag constants, and an unknown tag does nothing. The date and gender
     * dialogs start from the current mDOB and gender, so reopening one shows the last choice.
     */
    private void showDialog(String tag) {
        if (TAG_DATE.equals(tag)) {
            DialogDateFragment dataDialog = DialogDateFragment.newInstance(mDOB,
                    null);
            dataDialog.setDelegate(this);
            dataDialog.show(getSupportFragmentManager(), TAG_DATE);

        } else if (TAG_COUNTRY.equals(tag)) {
            onCreateDialog().show();
        } else if (TAG_PASSWORD_CONFIRM.equals(tag)) {
            DialogConfirmPasswordFragment passwordDialog = DialogConfirmPasswordFragment
                    .newInstance(this);
            passwordDialog.show(getSupportFragmentManager(), TAG_PASSWORD_CONFIRM);
        } else if (TAG_GENDER.equals(tag)) {
            DialogGenderFragment genderDialog = DialogGenderFragment
                    .newInstance(gender, this);
            genderDialog.show(getSupportFragmentManager(), TAG_GENDER);
        }
    }

    /**
     * Builds the country picker from CountryList.getCountries. Choosing an item stores the Country
     * and shows its name, while saves send its code. Cancel only dismisses, so any earlier
     * mSelectedCountry stays.
     */
    protected Dialog onCreateDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getString(R.string.country));

        final ArrayAdapter<CountryList.Country> arrayAdapter = new ArrayAdapter<CountryList.Country>(
                this, android.R.layout.simple_list_item_1,
                CountryList.getCountries());

        builderSingle.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped list position, so it indexes the same list the
                        // adapter was built from.
                        mSelectedCountry = arrayAdapter.getItem(which);
                        mTvCountry.setText(mSelectedCountry.getName());
                    }
                });

        return builderSingle.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo picked from the gallery
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO: {
                    if (data == null)
                        break;

                    // The picked content is copied into mPhoto in the background. If cropIntent
                    // launches a cropper it returns true and the result comes back as
                    // REQUEST_CROP_PHOTO. Otherwise the copy is used as is.
                    new HelperChoosePhoto.MovePhotoTask(this, data.getData(),
                            mPhoto) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                if (!HelperChoosePhoto
                                        .cropIntent(ProfileBasicActivity.this,
                                                mPhoto)) {
                                    setPhoto();
                                }
                            }
                        }
                    }.execute();

                    break;
                }
                // photo taken with the camera
                case HelperChoosePhoto.REQUEST_TAKE_PHOTO: {
                    // The camera result is used only if the file exists and is non-empty. If
                    // cropIntent launches a cropper, setPhoto waits for the REQUEST_CROP_PHOTO
                    // result instead of running here.
                    if (mPhoto.exists() && mPhoto.length() > 0
                            && !HelperChoosePhoto.cropIntent(this, mPhoto)) {
                        setPhoto();
                    }

                    break;
                }
                // cropped photo
                case HelperChoosePhoto.REQUEST_CROP_PHOTO: {
                    // prepareCropedPhoto works on mPhoto before setPhoto resizes it, previews it
                    // and uploads it.
                    HelperChoosePhoto.prepareCropedPhoto(this, mPhoto);
                    setPhoto();
                    break;
                }
            }
        }
    }

    /**
     * Sends a PUT to the USERS url followed by "/" and the user id; for user id 42 that is the
     * USERS url plus "/42". Most values come straight from the views, but birthday, gender and a
     * picked country come from fields. The reply arrives in onJSONReceived under the USERS id.
     */
    private void processSave() {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + mApplication.getLoginData().getUserId());
        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getLoginData().getToken());
        request.setParameter("user[first_name]", mEtFirstName.getText().toString());
        request.setParameter("user[last_name]", mEtLastName.getText().toString());
        request.setParameter("user[email]", mEtEmail.getText().toString());

        if (mDOB != null) {
            // The birthday is sent in DATE_FORMAT_SIMPLE_DASH, while the on-screen label uses
            // DATE_FORMAT_SIMPLE.
            request.setParameter("user[birthday]", new SimpleDateFormat(
                    StyliticsCommon.DATE_FORMAT_SIMPLE_DASH,
                    StyliticsCommon.DEFAULT_LOCALE).format(mDOB));
        }

        // The password view holds the new password set by the confirm dialog. Non-empty text is
        // sent as both password and confirmation, and the change is marked so the reply can show a
        // password toast.
        String newPassword = mTvPassword.getText().toString();
        if (!"".equals(newPassword)) {
            request.setParameter("user[password]", newPassword);
            request.setParameter("user[password_confirmation]", newPassword);
            mIsPasswordChanged = true;
        }
        if (gender != UserModel.Gender.Unspecified) {
            // Every value other than Unspecified and Male is sent as "female".
            request.setParameter("user[gender]", gender == UserModel.Gender.Male ? "male" : "female");
        }
        request.setParameter("user[zip_code]", mEtZipCode.getText().toString());
        // A picked country sends its code. Without a pick, the displayed text is sent as is, which
        // is the stored country value that populateViews put there.
        request.setParameter("user[country]", mSelectedCountry != null ? mSelectedCountry.getCode() : mTvCountry.getText().toString());
        if (null != mBmpPhoto) {
        }

        try {
            mNetworkHelper.loadURLString(request,
                    StyliticsCommon.Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when first name, last name, email and the gender label are all non-empty. Zip
     * code, country, date and password may be blank. Text is not trimmed, so a single space counts
     * as filled.
     */
    private boolean hasRequiredData() {
        return !("".equals(mEtFirstName.getText().toString())
                || "".equals(mEtLastName.getText().toString())
                || "".equals(mEtEmail.getText().toString()) || "".equals(mTvGender
                .getText().toString()));
    }

    /**
     * Does nothing when no user is cached. Otherwise it copies the cached user, writes the edits
     * into it before the server answers, and then sends the PUT.
     */
    private void processSaveOptimistic() {
        UserModel user = mApplication.getLoggedUser();
        if (user != null) {
            storeUserValues();

            if (!mEtEmail.getText().toString()
                    .equalsIgnoreCase(mApplication.getLoggedUser().getEmail())) {
                mIsEmailChanged = true;
            }

            user.setNameFirst(mEtFirstName.getText().toString());
            user.setNameLast(mEtLastName.getText().toString());
            user.setCountry(mSelectedCountry != null ? mSelectedCountry.getCode() : mTvCountry.getText().toString());
            user.setEmail(mEtEmail.getText().toString());
            user.setZipCode(mEtZipCode.getText().toString());
            user.setGender(gender);
            user.setDob(mDOB);

            processSave();
        }
    }

    /**
     * With required data missing, shows a toast and stays on the screen. Otherwise it saves and
     * finishes. When the gender differs from the cached one and the device is online, it first
     * drops the gender-specific tables, starts a background sync and notifies DB observers with an
     * Update message.
     */
    private void processBackPress() {
        if (hasRequiredData()) {

            // The gender comparison runs before processSaveOptimistic, because that call writes
            // the new gender into the cached user.
            if (mApplication.getLoggedUser().getGender() != gender) {
                processSaveOptimistic();
                if (NetworkHelper.isOnline(ProfileBasicActivity.this)) {
                    StyliticsApplication.deleteGenderSpecificTables(mDbHelper);
                    startService(LoaderService
                            .getBgSyncServiceIntent(ProfileBasicActivity.this));
                    mDbHelper.getObservable().setChanged();
                    mDbHelper
                            .getObservable()
                            .notifyObservers(
                                    new DbChangeMessage(
                                            ProfileBasicActivity.class
                                                    .getSimpleName(),
                                            DbChangeMessage.ACTION.Update, mApplication
                                            .getLoggedUser()));
                }
                goBack();
            } else {
                processSaveOptimistic();
                goBack();
            }
        } else {
            Toast.makeText(this, "Enter first, last name, email and gender",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the keyboard before finishing.
     */
    private void goBack() {
        hideSoftKeyboard();
        finish();
    }

    /**
     * Both the photo and the change-picture control only show the option bar. The actual choice
     * happens in onOptionItemClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_profile:
            case R.id.change_picture: {
                mOptionbar.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Called by the option bar items and by processIntent with a throwaway view. It starts the
     * gallery, or the camera writing into mPhoto. The option bar is hidden whatever the id,
     * including ids that match no case.
     */
    public void onOptionItemClick(View view) {
        switch (view.getId()) {
            case R.id.dlg_choose_from_gallery:
                HelperChoosePhoto.startPhotoChoose(this);
                break;
            case R.id.dlg_take_photo:
                HelperChoosePhoto.startPhotoTake(this, mPhoto);
                break;
        }

        mOptionbar.setVisibility(View.GONE);
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        // For USER_INFO, a user with id above 0 replaces the cached user and the views are
        // refilled. Any other id is routed to onConnectionFailed.
        if (serviceId == StyliticsCommon.Services.USER_INFO.id) {

            UserModel user = UserModel.fromJson(object);
            if (user.getId() > 0) {
                mApplication.setLoggedUser(user);
                populateViews();
            }else{
                onConnectionFailed(null, serviceId,null);
            }

        } else if (serviceId == StyliticsCommon.Services.USERS.id) {
            // For USERS, a user with id above 0 is a successful save. It replaces the cached user,
            // and the screen is left.
            hideLoading();

            UserModel user = UserModel.fromJson(object);
            if (user.getId() > 0) {
                if (mIsPasswordChanged) {
                    Toast.makeText(this,
                            getResources().getString(R.string.password_changed),
                            Toast.LENGTH_SHORT).show();
                }
                mApplication.setLoggedUser(user);

                // Login data keeps gender as a lowercase enum name, and the comparison ignores
                // case. When the server's gender differs, new login data with the same token and
                // user id is stored both in the application and through LoginStorageManager; for
                // example, Female is stored as "female".
                if (!user
                        .getGender()
                        .name()
                        .equalsIgnoreCase(
                                mApplication.getLoginData().getGender())) {
                    MyLoginManager.LoginData loginData = new MyLoginManager.LoginData(mApplication
                            .getLoginData().getToken(), mApplication
                            .getLoginData().getUserId(), user.getGender()
                            .name().toLowerCase());
                    mApplication.setLoginData(loginData);
                    LoginStorageManager loginStorage = new LoginStorageManager(
                            getApplicationContext());
                    loginStorage.setUser(loginData.getToken(),
                            loginData.getUserId(), loginData.getGender());
                }
                goBack();
            } else {
                if (mIsPasswordChanged) {
                    Toast.makeText(
                            this,
                            getResources().getString(
                                    R.string.password_not_changed),
                            Toast.LENGTH_SHORT).show();
                }
                // A reply with id 0 or less counts as a failed save. onConnectionFailed then
                // restores the copy taken before the save.
                onConnectionFailed(null, serviceId, null);
            }
            // These are reset only after the onConnectionFailed call above has read
            // mIsEmailChanged for its toast.
            mIsEmailChanged = false;
            mIsPasswordChanged = false;
        } else if (serviceId == StyliticsCommon.Services.USER.id) {
            hideLoading();
            // For USER, the reply's deleted flag decides the outcome. true logs the user out;
            // false, a missing key or a non-boolean value leaves deleted false, and the finally
            // block shows the failure toast.
            boolean deleted = false;
            try {
                deleted = object.getBoolean("deleted");
                if (deleted) {
                    logoutUser();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (!deleted) {
                    Toast.makeText(getApplicationContext(),
                            "Failed to delete account!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj,
                                   Integer serviceId, Object tag) {
        // processGeneralNetworkError handles the error first. Only when it returns false, and only
        // for USERS, does this show the email toast, clear the flags, roll the cached user back to
        // the copy and leave the screen. Other services get nothing further here.
        if (!processGeneralNetworkError(resultObj, serviceId, tag)) {

            if (serviceId == StyliticsCommon.Services.USERS.id) {
                if (mIsEmailChanged) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Your email is not valid or has already been used. Please try again!",
                            Toast.LENGTH_SHORT).show();
                }
                mIsEmailChanged = false;
                mIsPasswordChanged = false;
                restoreUserValues();
                hideLoading();
                goBack();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the option bar is visible, back gets the default handling. Otherwise it runs the
        // same save flow as the title bar back button.
        if (mOptionbar.getVisibility() == View.VISIBLE)
            super.onBackPressed();
        else
            processBackPress();
    }

    // Uploads a single file to a server
    private void uploadFile(File f) {
        // The USER_AVATAR url is a format string filled with the user id. The token goes under
        // "token" and the file under "Filedata". The result returns through MyHttpManager to
        // onHttpRequestFinished rather than through NetworkHelper.
        HttpRequest httpRequest = new HttpRequest(String.format(StyliticsCommon.Services.USER_AVATAR.url, mApplication.getLoginData().getUserId()));
        httpRequest.setMethod(HttpRequest.REQUEST_METHOD.POST);
        httpRequest.setParameter("token",mApplication.getUserToken());
        httpRequest.setFile("Filedata", f);

        MyHttpManager.getInstance().make(httpRequest, this, null,
                StyliticsCommon.Services.USER_AVATAR.id);
    }

    // Handle upload result
    @Override
    public void onHttpRequestFinished(ByteArrayBuffer bab,
                                      HttpRequest httpRequest, Object tag, int serviceId) {
        // Success is judged only by a non-null "url" in the reply; serviceId is not checked. On
        // success, the old avatar URL is evicted from the image loader cache so its next display
        // fetches again. A reply without url, no cached user, or unparsable JSON shows the upload
        // error toast.
        try {
            JSONObject data = NetworkHelper.byteArrayBufferToJSONObject(bab);

            UserModel user = mApplication.getLoggedUser();

            if (!data.isNull("url") && user != null) {
                ImageLoaderHelper.removeFromCache(ImageLoader.getInstance(),
                        user.getAvatarUrl());
            } else {
                showImageUploadErrorMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showImageUploadErrorMessage();
        }
    }

    private void showImageUploadErrorMessage() {
        Toast.makeText(getApplicationContext(),
                getString(R.string.image_upload_fail), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onDateSet(Date date, Object tag) {
        // Uses the same label format as populateViews, and mDOB keeps the Date for the save.
        mTvDOB.setText(new SimpleDateFormat(StyliticsCommon.DATE_FORMAT_SIMPLE,
                StyliticsCommon.DEFAULT_LOCALE).format(date));
        mDOB = date;
    }

    @Override
    public void onPasswordSet(String newPassword) {
        // The password view's text is what processSave reads as the new password.
        mTvPassword.setText(newPassword);
    }

    @Override
    public void onGenderSelect(UserModel.Gender mGender) {
        // Both the label and the gender field are updated. hasRequiredData checks the label, while
        // the save sends the field.
        mTvGender.setText(UserModel.getGenderString(this, mGender));
        gender = mGender;
    }

    /**
     * Copies the seven editable fields into a new UserModel; id and avatar are not copied. With no
     * cached user, any earlier copy is kept.
     */
    public void storeUserValues() {
        UserModel user = mApplication.getLoggedUser();

        if (user != null) {
            mUserBeforeUpdate = new UserModel();
            mUserBeforeUpdate.setNameFirst(user.getNameFirst());
            mUserBeforeUpdate.setNameLast(user.getNameLast());
            mUserBeforeUpdate.setCountry(user.getCountry());
            mUserBeforeUpdate.setEmail(user.getEmail());
            mUserBeforeUpdate.setZipCode(user.getZipCode());
            mUserBeforeUpdate.setGender(user.getGender());
            mUserBeforeUpdate.setDob(user.getDob());
        }
    }

    /**
     * Writes the copied values back into the same cached user object. It does nothing when no copy
     * was taken.
     */
    public void restoreUserValues() {
        UserModel user = mApplication.getLoggedUser();

        if (user != null && mUserBeforeUpdate != null) {
            user.setNameFirst(mUserBeforeUpdate.getNameFirst());
            user.setNameLast(mUserBeforeUpdate.getNameLast());
            user.setCountry(mUserBeforeUpdate.getCountry());
            user.setEmail(mUserBeforeUpdate.getEmail());
            user.setZipCode(mUserBeforeUpdate.getZipCode());
            user.setGender(mUserBeforeUpdate.getGender());
            user.setDob(mUserBeforeUpdate.getDob());
        }
    }
}
