/*
 * Holds one response's bytes and HTTP status code, plus a flag for whether the bytes came from the
 * error stream. AsyncURLConnection builds these and hands them to its callbacks.
 */
package net.valvarex.android.stylitics.network;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncURLConnectionResult {
    /**
     * Null when the read was cancelled.
     */
    private ByteArrayBuffer bab;
    private int             responseCode;
    /**
     * True when the body was read from the error stream after an IOException.
     */
    private boolean isError = false;

    public AsyncURLConnectionResult(ByteArrayBuffer bab, int responseCode, boolean isError) {
        this.bab           = bab;
        this.responseCode  = responseCode;
        this.isError       = isError;
    }

    public ByteArrayBuffer getByteArrayBuffer() {
        return bab;
    }

    public void setByteArrayBuffer(ByteArrayBuffer bab) {
        this.bab = bab;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }
}
