/*
 * Lets the user email one of their lists to a set of addresses along with a message. processSend
 * reads both fields, strips whitespace from the address text, splits it on commas and checks each
 * address with Utils.isEmail. sendEmail then posts the list id, wishlist flag, message and every
 * address to the list-share service. A true "Shared" value in the reply shows a toast and closes
 * the screen, and a failure shows the server's "error" text when the body carries one. Both
 * callbacks hide the loading indicator that sendEmail shows, and finish hides the soft keyboard
 * before closing.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.PlusEditText;
import net.valvarex.android.stylitics.custom.TitleBar;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListShareActivity extends BaseActivity {

    /**
     * The "emails[]" key is set once per address in sendEmail, so the addresses go out as repeated
     * parameters under one name.
     */
    public static final String JSON_PARAM_KEY_EMAILS = "emails[]";
    public static final String JSON_PARAM_KEY_IS_WISHLIST = "wishlist";
    public static final String JSON_PARAM_KEY_MESSAGE = "text";
    private static final String JSON_RESPONSE_KEY_IS_SHARED = "Shared";
    private static final String EMAIL_SEPARATOR = ",";
    private static final String SHARE_LIST_VIA_EMAIL = "Share List via email";

    private boolean mIsWishlist;
    private long mListId;

    private TitleBar mTitleBar;
    private PlusEditText mPETMessage, mPETEmails;
    private View mBtnSend;

    private View.OnClickListener mSendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processSend();
        }
    };

    /**
     * If "Shared" is false the screen stays open with no message, and a missing key only logs the
     * JSONException.
     */
    private NetworkHelper.NetworkHelperCallbacks mShareListNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        @Override
        public void onJSONReceived(JSONObject jsonObject, Integer requestType, Object optionalObject) {
            hideLoading();

            try {
                if(jsonObject.getBoolean(JSON_RESPONSE_KEY_IS_SHARED)) {
                    Toast.makeText(getApplicationContext(), "List is shared", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult result, Integer requestType, Object optionalObject) {
            hideLoading();

            // result is null when sendEmail catches a MalformedURLException, so in that case only
            // the loading indicator is hidden.
            if(result != null) {
                try {
                    JSONObject jsonObj = NetworkHelper.byteArrayBufferToJSONObject(result.getByteArrayBuffer());
                    if(jsonObj.has("error")){
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Declared after mShareListNetworkCallbacks because field initializers run in order, so the
     * callbacks object already exists when it is passed in.
     */
    private NetworkHelper mShareListNetworkHelper = new NetworkHelper(mShareListNetworkCallbacks);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent activityIntent = getIntent();
        // A missing "id" extra reads as 0, and a zero id is rejected unless the wishlist flag is
        // set.
        mListId = activityIntent.getLongExtra("id", 0);
        mIsWishlist = activityIntent.getBooleanExtra(JSON_PARAM_KEY_IS_WISHLIST, false);

        if (mListId == 0 && !mIsWishlist) {
            Toast.makeText(this, R.string.list_id_is_incorrect, Toast.LENGTH_SHORT).show();
            finish();
        }

        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_list_share);

        mTitleBar = (TitleBar)findViewById(R.id.titlebar);
        mPETMessage = (PlusEditText)findViewById(R.id.petMessage);
        mPETEmails = (PlusEditText)findViewById(R.id.petEmails);

        showBackButton();
        mTitleBar.setTitle(SHARE_LIST_VIA_EMAIL);

        mBtnSend = findViewById(R.id.button_block_add);
        mBtnSend.setOnClickListener(mSendOnClickListener);
    }

    private void processSend() {
        // Nothing happens if either view was not found in the layout.
        if(mPETEmails != null && mPETMessage != null) {
            String emailsString = mPETEmails.getText().toString();
            String message = mPETMessage.getText().toString();

            if(emailsString.isEmpty() || message.isEmpty()) {
                showAlertMessage("All fields are required");
            } else {
                String[] emails = emailsString.replaceAll("\\s+","").split(EMAIL_SEPARATOR);

                if(checkEmailsArray(emails)) {
                    sendEmail(emails, message);
                } else {
                    showAlertMessage("There are invalid emails");
                }
            }

        }
    }

    private void showAlertMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty array fails this check, so comma-only input never reaches sendEmail.
     */
    private boolean checkEmailsArray(String[] emails) {
        if (emails.length == 0) {
            return false;
        }
        for (String email : emails) {
            if(!Utils.isEmail(email)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // the fields are not bound yet when finishing from onCreate
        if (mPETEmails != null) {
            imm.hideSoftInputFromWindow(mPETEmails.getWindowToken(), 0);
        }
        if (mPETMessage != null) {
            imm.hideSoftInputFromWindow(mPETMessage.getWindowToken(), 0);
        }

        super.finish();
    }

    private void sendEmail(String[] emails, String message) {
        // The list id fills the service URL template, and for a wishlist share opened with no id
        // this is 0.
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST_SHARE.url,
                mListId));

        showLoading("Sharing list");
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        request.setParameter("auth_token", mApplication.getUserToken());
        // The wishlist flag goes along with the id so the server can tell which list is meant.
        request.setParameter(JSON_PARAM_KEY_IS_WISHLIST, mIsWishlist);
        request.setParameter(JSON_PARAM_KEY_MESSAGE, message);
        for (String email : emails) {
            request.setParameter(JSON_PARAM_KEY_EMAILS, email);
        }

        try {
            mShareListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS_LIST_SHARE.id);
        } catch (MalformedURLException e) {
            // A bad URL goes through the normal failure path with a null result, which also hides
            // the loading indicator shown above.
            mShareListNetworkCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS_LIST_SHARE.id, null);
        }
    }

}
