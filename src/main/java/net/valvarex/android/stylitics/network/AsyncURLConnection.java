/*
 * Runs one HttpRequest over HttpURLConnection and wraps the response bytes and status code in an
 * AsyncURLConnectionResult. It can run on an AsyncTask worker through execute, or on the calling
 * thread through loadRequestBlocking. A request with files goes through HttpMultipartUtility.
 * Otherwise the method decides where parameters go: a form body for PUT and POST, the URL query
 * for DELETE and GET, and GET also copies them into request headers. drainInputStream reads either
 * the normal body or the error body, publishes progress and stops on cancellation. The delegate
 * gets onThreadData on the worker thread, then onSuccess or onFail on the UI thread from
 * onPostExecute.
 */
package net.valvarex.android.stylitics.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncURLConnection extends AsyncTask<Void, Long, AsyncURLConnectionResult> {
    public static final String LOG_TAG                = "AsyncURLConnection";

    /**
     * Chunk size for each read in drainInputStream.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Progress is published once more than this many new bytes have arrived since the last report.
     */
    private static final long PROGRESS_THRESHOLD = 4096;

    private URL                            mUrl;
    private HttpRequest                    mHttpRequest;
    /**
     * Stays null with the one-argument constructor, in which case no callback fires.
     */
    private AsyncURLConnectionCallbacks    mDelegate = null;

    public AsyncURLConnection(
            AsyncURLConnectionCallbacks delegate,
            HttpRequest httpRequest) throws MalformedURLException {

        mDelegate = delegate;
        mHttpRequest = httpRequest;
    }

    /**
     * Without a delegate, onThreadData and onPostExecute do nothing, so the caller must use the
     * value returned by loadRequestBlocking.
     */
    public AsyncURLConnection(HttpRequest httpRequest) {
        this.mHttpRequest = httpRequest;
    }

    @Override
    protected AsyncURLConnectionResult doInBackground(Void ... emptys) {
        return loadRequestBlocking();
    }

    /**
     * Blocks the calling thread until the whole body is in memory. It returns one of three things:
     * a result with isError false, an error-stream result with isError true, or null when even the
     * error stream cannot be read.
     */
    public AsyncURLConnectionResult loadRequestBlocking() {
        Log.v(LOG_TAG, "@ Request type: " + mHttpRequest.getMethod().name());
        Log.v(LOG_TAG, "@ URL: " + mHttpRequest.getUrl());
        Log.v(LOG_TAG, "@ Params: " + mHttpRequest.getQueryString());

        HttpURLConnection conn = null;
        AsyncURLConnectionResult result;
        try {
            // if there are files to be uploaded, a multipart request is used
            if (!mHttpRequest.getFiles().isEmpty()) {
                HttpMultipartUtility multipart = new HttpMultipartUtility(
                        mHttpRequest.getUrl(), "UTF-8", mHttpRequest.getMethod() == HttpRequest.REQUEST_METHOD.PUT);

                // Files are added in the order of the setFile calls and before the form fields.
                for (String name: mHttpRequest.getFiles().keySet()) {
                    multipart.addFilePart(name, mHttpRequest.getFile(name));
                }

                if (!mHttpRequest.getParameters().isEmpty()) {
                    for (HttpRequest.NameValue nv: mHttpRequest.getParameters()) {
                        multipart.addFormField(nv.name, nv.value);
                    }
                }

                // finish() returns the connection, and its response is read by the shared code
                // after this branch.
                conn = multipart.finish();
            }else{

                String query;
                switch (mHttpRequest.getMethod()) {
                    // PUT and POST send their parameters as a form-encoded body to getUrl(), not
                    // on the URL.
                    case PUT:
                        mUrl = new URL(mHttpRequest.getUrl());
                        conn = (HttpURLConnection) mUrl.openConnection();
                        conn.setConnectTimeout(mHttpRequest.getTimeout());
                        conn.setReadTimeout(mHttpRequest.getReadTimeout());
                        query = mHttpRequest.getQueryString();
                        conn.setRequestMethod("PUT");
                        // With no parameters, getQueryString returns "", so no body is written and
                        // doOutput stays false.
                        if (!"".equals(query)) {
                            conn.setDoOutput(true);
                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(query);
                            wr.flush();
                            wr.close();
                        }
                        break;
                    case POST:
                        mUrl = new URL(mHttpRequest.getUrl());
                        conn = (HttpURLConnection) mUrl.openConnection();
                        conn.setConnectTimeout(mHttpRequest.getTimeout());
                        conn.setReadTimeout(mHttpRequest.getReadTimeout());
                        query = mHttpRequest.getQueryString();
                        conn.setRequestMethod("POST");
                        if (!"".equals(query)) {
                            conn.setDoOutput(true);
                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(query);
                            wr.flush();
                            wr.close();
                        }
                        break;

                    // DELETE sends parameters only on the URL, e.g. "/items/7" with id=7 becomes
                    // "/items/7?id=7".
                    case DELETE:
                        mUrl = new URL(mHttpRequest.getFullUrl());
                        conn = (HttpURLConnection) mUrl.openConnection();
                        conn.setConnectTimeout(mHttpRequest.getTimeout());
                        conn.setReadTimeout(mHttpRequest.getReadTimeout());
                        conn.setRequestMethod("DELETE");
                        break;

                    case GET:
                    default:
                        mUrl = new URL(mHttpRequest.getFullUrl());
                        conn = (HttpURLConnection) mUrl.openConnection();
                        conn.setConnectTimeout(mHttpRequest.getTimeout());
                        conn.setReadTimeout(mHttpRequest.getReadTimeout());
                        // sending zee headers:
                        if(mHttpRequest.getParameters().size() > 0){
                            // GET sends each parameter twice: URL-encoded in the query string by
                            // getFullUrl, and raw as a request header with the same name.
                            for(HttpRequest.NameValue nv:mHttpRequest.getParameters()){
                                conn.addRequestProperty(nv.name, nv.value);
                            }
                        }
                        break;
                }

            }

            // HttpURLConnection throws IOException here for error statuses such as 404. Control
            // then moves to the catch block, which reads the error stream instead.
            InputStream is = conn.getInputStream();

            ByteArrayBuffer bab = drainInputStream(is);

            // drainInputStream returns null after cancellation, so a result can carry a null
            // buffer.
            result = new AsyncURLConnectionResult(bab, conn.getResponseCode(), false);
            if(mDelegate != null) {
                // An exception from onThreadData is only printed; the result is still returned and
                // reaches onPostExecute.
                try{
                    mDelegate.onThreadData(result);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        } catch(IOException e) {
            e.printStackTrace();

            try {
                // If conn is still null, e.g. because new URL threw MalformedURLException (an
                // IOException), this throws and the catch below sets result to null.
                InputStream is = conn.getErrorStream();
                result = new AsyncURLConnectionResult(drainInputStream(is), conn.getResponseCode(), true);
            }catch(Exception e2) {
                e2.printStackTrace();
                result = null;
            }

        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Copies the stream into a growing ByteArrayBuffer in BUFFER_SIZE chunks, or returns null if
     * the task was cancelled. With full 1024-byte reads, progress fires at 5120 bytes (5120 - 0 >
     * 4096), then at 10240, and so on.
     */
    protected ByteArrayBuffer drainInputStream(InputStream is) throws IOException {
        BufferedInputStream bif = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(10);
        byte[] contents = new byte[BUFFER_SIZE];

        long curLength = 0;

        int current;
        while((current = bif.read(contents)) != -1) {
            baf.append(contents, 0, current);

            // Cancellation is checked after each chunk, so at most one more read happens after
            // cancel.
            if(isCancelled()) {
                baf = null;
                break;
            }

            // report progress each time more than PROGRESS_THRESHOLD new bytes arrived
            if((baf.length() - curLength) > PROGRESS_THRESHOLD){
                publishProgress((long) baf.length());
                curLength = baf.length();
            }
        }
        if(baf != null) {
            bif.close();
            // The second check catches a cancel that arrived after the last chunk was read.
            if(isCancelled()) {
                baf = null;
            }
        }
        return baf;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the UI thread. A null result is passed to onFail as null, so onFail implementations
     * must accept null.
     */
    @Override
    protected void onPostExecute(AsyncURLConnectionResult result) {
        if(mDelegate != null) {
            if(result != null && !result.isError()) {
                mDelegate.onSuccess(result);
            }else{
                mDelegate.onFail(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long ... updates) {
        super.onProgressUpdate(updates);
    }

    /**
     * onThreadData runs on the worker thread before onSuccess or onFail, and only when a non-error
     * response was read.
     */
    public interface AsyncURLConnectionCallbacks{
        public void onSuccess(AsyncURLConnectionResult result);
        public void onFail(AsyncURLConnectionResult result);
        public void onThreadData(AsyncURLConnectionResult result);
    }
}
