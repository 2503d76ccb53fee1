/*
 * Logs a user in by POSTing credentials to the login service through NetworkHelper, then turns the
 * JSON reply into LoginData. A LoginCredentials strategy fills the request parameters: email and
 * password, or fb_id and fb_token. login() builds and sends the request, and onJSONReceived or
 * onConnectionFailed later receives the outcome. Results reach the caller as onLoginSuccess with
 * parsed data, or onLoginFail with FAILURE_CONNECTION or FAILURE_CREDENTIALS.
 */
package net.valvarex.android.stylitics.network;

import android.content.Context;
import android.content.res.Resources;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.StyliticsCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLoginManager implements NetworkHelper.NetworkHelperCallbacks{

    /**
     * Reported for every failure other than a 422 response, including a reply that lacks token or
     * user_id.
     */
    public static final int FAILURE_CONNECTION          = 1;
    /**
     * Reported only when the failed result has status 422.
     */
    public static final int FAILURE_CREDENTIALS         = 2;
    private LoginManagerCallbacks mDelegate;
    private Context mContext;
    private NetworkHelper mNetworkHelper;
    private StyliticsCommon.ServiceData mState;
    private LoginCredentials mCredentials;

    public static interface LoginCredentials{
        /**
         * Adds specific logins data to the login request
         * @param request
         */
        void setCredentials(HttpRequest request);
    }

    public static class LoginCredentialsNormal implements LoginCredentials{
        protected String mEmail = "";
        protected String mPassword = "";
        public LoginCredentialsNormal(String _email, String _password){
            mEmail = _email;
            mPassword = _password;
        }
        public void setCredentials(HttpRequest request){
            request.setParameter("email",     mEmail);
            request.setParameter("password",  mPassword);
            request.setParameter("source_app", "Android");
        }
    }

    public static class LoginCredentialsFacebook implements LoginCredentials{
        protected String mAuthToken = "";
        protected String mId = "";
        public LoginCredentialsFacebook(String _auth, String _id){
            mAuthToken = _auth;
            mId = _id;
        }
        public void setCredentials(HttpRequest request){
            request.setParameter("fb_id",     mId);
            request.setParameter("fb_token",  mAuthToken);
            request.setParameter("source_app", "Android");
        }
    }

    public static class LoginData{
        protected String mToken;
        protected String mGender;
        protected long mUserId;

        public static final String GENDER_MALE = "male";
        public static final String GENDER_FEMALE = "female";

        /**
         * Gender is kept only if it equals "male" or "female" ignoring case; e.g. "MALE" stays
         * "MALE", while "other" or "" becomes "female". _gender must not be null.
         */
        public LoginData(String _token, long _userId, String _gender){
            mToken = _token;
            mUserId = _userId;
            if(_gender.equalsIgnoreCase(GENDER_MALE) || _gender.equalsIgnoreCase(GENDER_FEMALE)){
                mGender = _gender;
            }else {
                mGender = GENDER_FEMALE;
            }
        }

        public String getToken(){
            return mToken;
        }
        public String getGender(){return mGender;}
        public long getUserId(){return mUserId;}
    }

    public interface LoginManagerCallbacks{
        public void onLoginSuccess(LoginData data);
        public void onLoginFail(int failure);
    }

    public MyLoginManager(Context _context, LoginCredentials credentials, LoginManagerCallbacks _delegate){
        mDelegate = _delegate;
        mContext = _context;
        mNetworkHelper = new NetworkHelper(this);
        mState = StyliticsCommon.Services.LOGIN;
        mCredentials = credentials;
    }

    public StyliticsCommon.ServiceData getState(){
        return mState;
    }

    public void login(){

        // Credentials are added through setParameter, so for this POST they go form-encoded in the
        // body.
        HttpRequest request = new HttpRequest(mState.url, HttpRequest.REQUEST_METHOD.POST);
        mCredentials.setCredentials(request);
        try {
            // mState is Services.LOGIN, so this id is the one onJSONReceived checks to recognise
            // the login reply.
            mNetworkHelper.loadURLString(request, mState.id);
        }catch(MalformedURLException e){
            e.printStackTrace();
        }
    }

    /**
     * Replies for any other service id are ignored without a callback. A
     * Resources.NotFoundException while handling the reply is reported as a connection failure.
     */
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        try {
            if(StyliticsCommon.Services.LOGIN.id == serviceId) {
                jsonLogin(object);
            }
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            onConnectionFailed(null, serviceId, null);
        }
    }

    private void jsonLogin(JSONObject object){

        // If token or user_id is absent, a connection failure is reported. An unreadable token stays null
        // and an unreadable user_id stays -1.
        if(object.has("token") && object.has("user_id")) {

            String token = null;
            try{token = object.getString("token");}catch(JSONException e){e.printStackTrace();}

            int user_id = -1;
            try{user_id = object.getInt("user_id");}catch(JSONException e){e.printStackTrace();}

            // A missing gender leaves "", which LoginData turns into "female".
            String gender = "";
            if(object.has("gender")) {
                try{gender = object.getString("gender");}catch(JSONException e){e.printStackTrace();}
            }

            // Success is reported even with a null token or a user_id of -1, because only the
            // presence of the keys was checked.
            LoginData data = new LoginData(token, user_id, gender);

            mDelegate.onLoginSuccess(data);

        } else {
            mDelegate.onLoginFail(FAILURE_CONNECTION);
        }

    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // A null result or any status other than 422 counts as a connection failure.
        if(resultObj != null && resultObj.getResponseCode() == 422){//unprocessable entity
            mDelegate.onLoginFail(FAILURE_CREDENTIALS);
        }else {
            mDelegate.onLoginFail(FAILURE_CONNECTION);
        }
    }

}
