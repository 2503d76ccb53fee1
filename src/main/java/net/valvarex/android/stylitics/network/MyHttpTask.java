/*
 * Runnable version of the AsyncURLConnection request flow, run on MyHttpManager's pool. It builds
 * the connection from an HttpRequest and reads the body, or the error body for a failure status,
 * into a ByteArrayBuffer. It then passes the buffer to a callback on the pool thread. The callback
 * and tag are held through weak references, so the task does not keep them alive; if the callback
 * has been collected, nothing is reported. Thread interruption takes the place of AsyncTask
 * cancellation.
 */
package net.valvarex.android.stylitics.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class MyHttpTask implements Runnable{
    private static final int BUFFER_SIZE = 1024;
    private static final long PROGRESS_THRESHOLD = 4096;

    private URL mUrl;
    private HttpRequest mHttpRequest;
    /**
     * If this reference has been cleared when run ends, the result is dropped without any call.
     */
    private WeakReference<HttpTaskCallbacks>    mDelegate;
    /**
     * Handed back to the callback as is, or as null if it was collected meanwhile.
     */
    private WeakReference<Object> mTag;
    /**
     * Echoed back to the callback so one callback can tell requests apart.
     */
    private int mServiceId = 0;

    public MyHttpTask(HttpRequest httpRequest, HttpTaskCallbacks mDelegate, Object mTag,  int mServiceId) {
        this.mHttpRequest = httpRequest;
        this.mDelegate = new WeakReference<HttpTaskCallbacks>(mDelegate);
        this.mTag = new WeakReference<Object>(mTag);
        this.mServiceId = mServiceId;
    }

    @Override
    public void run() {
        // Starts empty, so the callback gets a zero-length buffer rather than null when neither
        // stream could be read.
        ByteArrayBuffer bab = new ByteArrayBuffer(0);
        HttpURLConnection conn = null;
        System.out.println("-------------------------------------- runnable upload");
        try {
            // if there are files to be uploaded, a multipart request is used
            if (!mHttpRequest.getFiles().isEmpty()) {
                HttpMultipartUtility multipart = new HttpMultipartUtility(
                        mHttpRequest.getUrl(), "UTF-8", mHttpRequest.getMethod() == HttpRequest.REQUEST_METHOD.PUT);


                // Unlike AsyncURLConnection, form fields are added before the file parts.
                if (!mHttpRequest.getParameters().isEmpty()) {
                    for (HttpRequest.NameValue nv: mHttpRequest.getParameters()) {
                        multipart.addFormField(nv.name, nv.value);
                    }
                }

                for (String name: mHttpRequest.getFiles().keySet()) {
                    multipart.addFilePart(name, mHttpRequest.getFile(name));
                }

                conn = multipart.finish();

            }else{

                String query;
                switch (mHttpRequest.getMethod()) {
                    case PUT:
                        mUrl = new URL(mHttpRequest.getUrl());
                        conn = (HttpURLConnection) mUrl.openConnection();
                        conn.setConnectTimeout(mHttpRequest.getTimeout());
                        conn.setReadTimeout(mHttpRequest.getReadTimeout());
                        query = mHttpRequest.getQueryString();
                        conn.setRequestMethod("PUT");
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
                            for(HttpRequest.NameValue nv:mHttpRequest.getParameters()){
                                conn.addRequestProperty(nv.name, nv.value);
                            }
                        }
                        break;
                }

            }

            // Error statuses make this throw IOException, which moves the read to the error stream
            // in the catch block.
            InputStream is = conn.getInputStream();

            bab = drainInputStream(is);

        } catch(IOException e) {
            e.printStackTrace();

            // conn is null when new URL or openConnection failed; the callback then gets the empty
            // buffer.
            if(conn != null) {
                InputStream is = conn.getErrorStream();

                try {
                    bab = drainInputStream(is);
                }catch(IOException e1) {
                    e1.printStackTrace();
                }
            }

        } finally {
            if(conn != null) {
                conn.disconnect();
            }
            // Clears the interrupt flag so the pooled thread carries it neither into the callback
            // nor into its next task.
            Thread.interrupted();//that's clears interrupted flag
        }

        // The callback runs on the pool thread and receives only the bytes, with no status code or
        // error flag.
        HttpTaskCallbacks callback = mDelegate.get();
        if(callback != null)
            callback.onHttpRequestFinished(bab, mHttpRequest, mTag.get(), mServiceId);
    }

    /**
     * Same copying as AsyncURLConnection.drainInputStream, except that it checks the thread's
     * interrupt flag instead of AsyncTask cancellation and returns null when the flag is set.
     */
    protected ByteArrayBuffer drainInputStream(InputStream is) throws IOException {
        BufferedInputStream bif = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(10);
        byte[] contents = new byte[BUFFER_SIZE];

        long curLength = 0;

        int current;
        while((current = bif.read(contents)) != -1) {
            baf.append(contents, 0, current);

            // Checked after each chunk, so an interrupt stops reading within one more read.
            if (Thread.currentThread().isInterrupted()) {
                baf = null;
                break;
            }

            if((baf.length() - curLength) > PROGRESS_THRESHOLD){
                curLength = baf.length();
            }
        }
        if(baf != null) {
            bif.close();
            // The second check catches an interrupt that came after the last chunk.
            if (Thread.currentThread().isInterrupted()) {
                baf = null;
            }
        }
        return baf;
    }

    /**
     * Implementations run off the UI thread and must accept a null buffer after an interrupt.
     */
    public interface HttpTaskCallbacks{
        public void onHttpRequestFinished(ByteArrayBuffer outputBuffer, HttpRequest r, Object mTag, int serviceId);
    }

}
