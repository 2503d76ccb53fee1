/*
 * Runs one image download on a background thread and reports the outcome through three abstract
 * callbacks a subclass must implement. downloadStarting runs before the work, doInBackground
 * fetches and decodes the URL, and onPostExecute calls downloadSucceeded with the bitmap or
 * downloadFailed on null. The Activity given at construction is used to post the callbacks to its
 * UI thread.
 */
package net.valvarex.android.stylitics.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared download from URL Async Task
 */
public abstract class DownloadImageFromUrlAsyncTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Set on the worker thread in doInBackground, so getImageUrl returns null until the task has
     * started.
     */
    private String mImageUrl;
    private Activity mActivity;
    /**
     * A caller-supplied value kept for subclasses; the task itself never reads it.
     */
    private Object mObject;

    public DownloadImageFromUrlAsyncTask(Activity activity) {
        mActivity = activity;
    }

    public DownloadImageFromUrlAsyncTask(Activity activity, Object object) {

        mActivity = activity;
        mObject = object;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // onPreExecute already runs on the UI thread, so runOnUiThread calls downloadStarting
        // right away.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                downloadStarting();
            }
        });
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Object getCustomObject() {
        return mObject;
    }

    public void setCustomObject(Object object) {
        mObject = object;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap result;

        mImageUrl = params[0];

        // A null or empty URL skips the network, and the resulting null makes the task report
        // downloadFailed.
        if (mImageUrl != null && !mImageUrl.isEmpty() && !"".equals(mImageUrl)) {

            result = getBitmapFromURL(params[0]);
        }
        else {

            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Bitmap result) {

        super.onPostExecute(result);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                // Any null result, whether from a bad URL, an IOException or undecodable data, is
                // routed to downloadFailed.
                if (result != null) {

                    downloadSucceeded(result);
                }
                else {

                    downloadFailed();
                }

            }
        });
    }

    /**
     * A blocking network call, usable without a task. It must run off the main thread.
     * decodeStream returns null for data that is not an image.
     */
    public static Bitmap getBitmapFromURL(String link) {

        Bitmap bmp;
        HttpURLConnection connection = null;
        InputStream input = null;

        try {
            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bmp = BitmapFactory.decodeStream(input);

        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e("getBmpFromUrl error: ", String.valueOf(e.getMessage()));

            bmp = null;
        } finally {
            // The stream is closed before the connection is dropped, and a close error is ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bmp;
    }

    protected abstract void downloadStarting();
    protected abstract void downloadSucceeded(Bitmap bmp);
    protected abstract void downloadFailed();
}
