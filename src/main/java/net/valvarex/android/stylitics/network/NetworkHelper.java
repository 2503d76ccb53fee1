package net.valvarex.android.stylitics.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper for Network requests - separates AsyncTask and UI thread
 * 
 */
public class NetworkHelper implements AsyncURLConnection.AsyncURLConnectionCallbacks {
	
	public static final String LOG_TAG = "NetworkHelper";
	
	/**
	 * Counts every load, the first included: 3 means the first request plus at most 2 reloads
	 * after a response that cannot be handled.
	 */
	private static final Integer MAX_ATTEMPTS = 3;
    
    /**
	 * Connection delegate callbacks
	 */
	public static interface NetworkHelperCallbacks {
        public void onJSONReceived(JSONObject json, Integer serviceId, Object tag);
        public void onConnectionFailed(AsyncURLConnectionResult result, Integer serviceId, Object tag);
    }
	
	/** Connection handler */
    private AsyncURLConnection mConn = null;
    /** Callback delegate */
    private NetworkHelperCallbacks mDelegate;
    /**
     * Loads still allowed for the current request; it is reset on each loadURLString and
     * decremented only by reloads.
     */
    private Integer mAttempts = 0;
    private HttpRequest mLastRequest = null;
    private Integer mServiceId;
    private boolean mSkipJSONReceived = false;
    /** Arbitrary tag (can be anything -some identifier, value etc.) */
	private Object mTag = null;
    
	/**
	 * Initialize network helper
	 */
    public NetworkHelper() {
        
    }
    
    /**
     * Initialize network helper
     * @param delegate NetworkHelperCallbacks implementation that will receive JSON obtained or error
     */
    public NetworkHelper(NetworkHelperCallbacks delegate) {
        this.mDelegate = delegate;
    }
    
    /**
     * Initialize network helper
     * @param delegate NetworkHelperCallbacks implementation that will receive JSON obtained or error
     * @param tag Arbitrary tag (can be anything -some identifier, value etc.)
     */
    public NetworkHelper(NetworkHelperCallbacks delegate, Object tag) {
        this.mDelegate = delegate;
        this.mTag = tag;
    }
    
    /**
     * Set arbitrary tag (can be anything -some identifier, value etc.)
     * @param tag Tag object
     */
    public void setTag(Object tag) {
    	mTag = tag;
    }
    
    /**
     * Returns arbitrary tag (can be anything -some identifier, value etc.)
     * @return Tag object
     */
    public Object getTag() {
    	return mTag;
    }
    
    /** Additional interface: for background thread working */
    private NetworkHelperThreadCallbacks mThreadDelegate;
    
    /** Set callback delegate
     * @param delegate Delegate object
     */
    public void setThreadDelegate(NetworkHelperThreadCallbacks delegate) {
        mThreadDelegate = delegate;
    }
    
    /** Use with thread calls -JSON processing is not needed 
     * @param skip True if skip (for threads), false otherwise
    */
    public void setSkipJSONReceived(boolean skip) {
    	mSkipJSONReceived = skip;
    }
    
    /**
     * Load URL
     * @param request Http request
     * @param serviceId Service ID
     * @throws MalformedURLException 
     */
    public void loadURLString(HttpRequest request, Integer serviceId) throws MalformedURLException {
    	
    	// Only one connection per helper is kept. A running one is cancelled first, so a stale
    	// response cannot reach the delegate with the new service ID.
    	if (mConn != null) {
        	mConn.cancel(true);
        	mConn = null;
        }    //  end if connection is in progress
    	
    	mAttempts = MAX_ATTEMPTS;
    	mServiceId = serviceId;
    	
        //  create new AsyncURLConnection
    	mConn = new AsyncURLConnection(this, request);
    	// Kept so onSuccess can rebuild the same request when the response cannot be parsed.
    	mLastRequest = request;
    	
        //  execute it
        executeConnection();
    }
    
    /**
     * Use this in background (standard java): start loading URL, blocking <br>
     * (when this block passes, loaded AsyncURLConnectionResult is returned)
     * @param request Http request
     * @return AsyncURLConnectionResult
     */
    public AsyncURLConnectionResult loadUrlStringBlocking(HttpRequest request) {
        
        // Runs on the calling thread with no callbacks. The result is only returned, and no
        // retries are made.
        mConn = new AsyncURLConnection(request);
        return mConn.loadRequestBlocking();
    }
    
    /**
     * Called on success (implicitly, by the AsyncURLConnection)
     * @param result Async URL connection result
     */
    @Override
    public void onSuccess(AsyncURLConnectionResult result) {
    	
    	// With skip set, mDelegate gets nothing here; data reaches mThreadDelegate through
    	// onThreadData.
    	if (!mSkipJSONReceived) {
	        // Any exception lands in the catch below, including one thrown by the delegate's
	        // onJSONReceived, and it triggers a reload the same way a parse error does.
	        try {
	        	
	            //  parse JSON into JSONObject
		        if (mDelegate != null)
		        	mDelegate.onJSONReceived(byteArrayBufferToJSONObject( result.getByteArrayBuffer()), mServiceId, mTag);
	        }
	        catch (Exception e) {
	        	
	            //  fail -with wrong data returned from server
	            e.printStackTrace();
	            
	            Log.w(LOG_TAG, "NetworkHelper reload data");
	            
	            //  reload data
	            if ((mAttempts > 1) && (mLastRequest != null)) {
		    		// Worked count: 3 gives reload, 2 gives reload, 1 reports onConnectionFailed.
		    		// The result passed there is the last successful but unusable one.
		    		mAttempts--;
		    		try {
						mConn = new AsyncURLConnection(this, mLastRequest);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
		            executeConnection();
	            }
	            else {
			        if (mDelegate != null)
			        	mDelegate.onConnectionFailed(result, mServiceId, mTag);
	            }
	        }
    	}
    }
    
    /**
     * executeOnExecutor exists from API 11 only; the hasHoneycomb check guards the call.
     */
    @SuppressLint("NewApi")
	private void executeConnection() {
    	
    	// From Honeycomb on, plain execute() runs AsyncTasks one at a time. The thread pool lets
    	// several helpers load in parallel.
    	if (Utils.hasHoneycomb())
        	mConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	mConn.execute();
    }
    
    /**
     * Parse JSON from ByteArrayBuffer
     * @param baf ByteArrayBuffer
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject byteArrayBufferToJSONObject (ByteArrayBuffer baf) throws JSONException
    {
    	JSONObject jsonResponse = null;
    	
    	// The body is always decoded as UTF-8, whatever charset the server declares.
    	String jsonStr = EncodingUtils.getString(baf.toByteArray(), "utf8");
    	
    	Log.v(LOG_TAG, "RESPONSE : " + jsonStr);
    	
    	// Only the first JSON value of the body is read.
    	Object json = new JSONTokener(jsonStr).nextValue();
    	
    	if (json instanceof JSONObject)
    		jsonResponse = (JSONObject)json;
    	else if (json instanceof JSONArray)
    	{
    		// A top-level array is wrapped so callers always get a JSONObject, e.g. [1,2] becomes
    		// {"data":[1,2]}.
    		jsonResponse = new JSONObject();
    		jsonResponse.put("data", (JSONArray)json);
    	}
    	else if (jsonStr.equals("OK"))
    	{
    		// An unquoted OK body is accepted only when the whole text equals "OK". Any other
    		// string, number, literal or empty body throws.
    		jsonResponse = new JSONObject();
    		jsonResponse.put("data", "OK");
    	}
    	else
    		throw new JSONException("JSON Exception");
    	
    	return jsonResponse;
    }
    
    /**
     * Data canceled/error (implicitly called)
     * @param result Async URL connection result
     */
    @Override
    public void onFail(AsyncURLConnectionResult result) {
        
    	// A failed result may carry no body, or be null. Logging is skipped then, but the delegate
    	// is still told.
    	if (result != null && result.getByteArrayBuffer() != null)
    	{
    		String jsonStr = EncodingUtils.getString(result.getByteArrayBuffer().toByteArray(), "utf8");
    		
    		Log.v(LOG_TAG, "ERROR CODE : " + result.getResponseCode());
    		Log.v(LOG_TAG, "ERROR RESPONSE : " + jsonStr);
    	}
    	
        if (mDelegate != null)
        	mDelegate.onConnectionFailed(result, mServiceId, mTag);
    }
    
    /**
     * Is Android app online? (Network available)
     * 
     * @param ctx App context
     * @return True when online, false otherwise
     */
    public static boolean isOnline(Context ctx) {
    	
    	//  get ConnectivityManager
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        //  get NetworkInfo
        NetworkInfo netInfo = cm.getActiveNetworkInfo( );
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting( )) {
        	return true;
        }
        
        return false;
    }
    
    /** Cancel currently active URL request (running in separate thread) */
    public void cancel() {
    	
        if (mConn != null) {
        	
            mConn.cancel(true);
            mConn = null;
        }
    }

    /**
     * Interface for use with Threads
     */
	public interface NetworkHelperThreadCallbacks {
    	
    	/**
    	 * Called on thread done
    	 * @param baf BytArrayBuffer obtained
    	 * @param serviceId Service ID loaded
    	 * @param tag Tag -arbitrary object
    	 */
    	public void onThreadDataReceived(ByteArrayBuffer baf, Integer serviceId, Object tag);
    }

	/**
	 * The tag passed on is always null, not mTag.
	 */
	@Override
	public void onThreadData(AsyncURLConnectionResult result) {
		
        if (mThreadDelegate != null)
        	mThreadDelegate.onThreadDataReceived(result.getByteArrayBuffer(), mServiceId, null);		
	}
}
