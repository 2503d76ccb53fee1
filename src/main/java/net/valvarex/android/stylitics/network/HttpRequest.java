/*
 * Describes a single HTTP call: target URL, method, ordered name/value parameters, files for
 * multipart upload, and connect and read timeouts. Most setters return this, so a request can be
 * built in one chained expression. getQueryString and getFullUrl turn the parameters into a
 * URL-encoded string. AsyncURLConnection and MyHttpTask send that string either as a body or on
 * the URL.
 */
package net.valvarex.android.stylitics.network;

import android.text.TextUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest {
    private static String DEFAULT_ENCODING_FOR_URL = "UTF-8";

    public enum REQUEST_METHOD {
        GET, POST, PUT, DELETE
    }

    private REQUEST_METHOD method = REQUEST_METHOD.GET;
    private String url = "";
    /**
     * A list rather than a map, so a name can appear several times and order is kept.
     */
    private ArrayList<NameValue> mParameters = new ArrayList<NameValue>();

    /**
     * LinkedHashMap keeps the order of setFile calls, which is the order the parts are added.
     */
    private Map<String, File> mapFiles = new LinkedHashMap<String, File>();
    /**
     * Milliseconds, passed to setConnectTimeout; readTimeout is passed to setReadTimeout.
     */
    private int timeout = 10000;
    private int readTimeout = 30000;

    public static class NameValue{
        public final String name;
        public final String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public HttpRequest(String url, REQUEST_METHOD method) {
        this.url = url;
        this.method = method;
    }

    public HttpRequest(String url) {
        this(url, REQUEST_METHOD.GET);
    }

    /**
     * Set the target url
     * @param url
     */
    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * @return the readTimeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Set the http method
     * @param method default is GET
     */
    public HttpRequest setMethod(REQUEST_METHOD method) {
        this.method = method;
        return this;
    }

    public REQUEST_METHOD getMethod() {
        return method;
    }

    /**
     * Returns the live list, so the caller's changes alter this request.
     */
    public ArrayList<NameValue> getParameters(){
        return mParameters;
    }

    /**
     * Put a named parameter to the http query
     * @param param
     * @param value
     */
    public HttpRequest setParameter(String param, Object value){
        // A null value is stored as "", so setParameter("n", null) yields "n=" in the query
        // string.
        mParameters.add(new NameValue(param, value != null?value.toString():""));
        return this;
    }

    /**
     * Removes only the last entry with this name, then appends the new one at the end; e.g. [a=1,
     * b=2, a=3] with ("a", 4) becomes [a=1, b=2, a=4].
     */
    public HttpRequest setParameterOnce(String param, Object value){

        int indexMatch = -1;
        for(int j = 0;j < mParameters.size(); j++){
            if(mParameters.get(j).name.equals(param))
                indexMatch = j;
        }

        if(indexMatch >= 0 && indexMatch < mParameters.size())
            mParameters.remove(indexMatch);

        mParameters.add(new NameValue(param, value != null?value.toString():""));

        return this;
    }

    public HttpRequest clearParameters(){
        // Replaces the list instead of emptying it, so a list obtained earlier from getParameters
        // keeps its old entries.
        mParameters = new ArrayList<NameValue>();
        return this;
    }

    public File getFile(String key){
        return mapFiles.get(key);
    }

    public Map<String, File> getFiles() {
        return mapFiles;
    }

    public HttpRequest setFile(String key, File file){
        mapFiles.put(key, file);
        return this;
    }
    public HttpRequest unsetFile(String key){
        mapFiles.remove(key);
        return this;
    }

    public HttpRequest clearFiles(){
        mapFiles.clear();
        return this;
    }

    public static String encodeString(String name) throws NullPointerException{
        return encodeString(name, DEFAULT_ENCODING_FOR_URL);
    }

    /**
     * Returns null for a null input. Any encoding failure, such as an unsupported charset name,
     * surfaces as a NullPointerException.
     */
    public static String encodeString(String name, String encoding) throws NullPointerException{
        String tmp = null;
        if(name == null) {
            tmp = null;
        }else{
            try {
                tmp = URLEncoder.encode(name, encoding);
            } catch (Exception e) {
                // do not need catch this
            }
            if(tmp == null) {
                // should never throw, unless the encoding is not supported
                throw new NullPointerException();
            }
        }
        return tmp;
    }


    /**
     * Get the query string for this request
     * @return the query string for this request
     */
    public String getQueryString() {
        // putting all the parameters on the query string
        List<String> listOfParams = new ArrayList<String>();
        for (NameValue nv: mParameters) {
            // Only values are encoded; names go in as given, e.g. q="a b" and n="1" give
            // "q=a+b&n=1".
            listOfParams.add(nv.name + "=" + HttpRequest.encodeString(nv.value));
        }
        return !listOfParams.isEmpty() ? TextUtils.join("&", listOfParams) : "";
    }

    /**
     * Gets the URl with query string
     * @return
     */
    public String getFullUrl() {
        StringBuilder sb = new StringBuilder(url);
        String _query = getQueryString();
        if(!_query.isEmpty()){
            // Joins with "&" when the URL already holds a "?", so "/items?x=1" plus "q=a+b" gives
            // "/items?x=1&q=a+b". With no parameters the URL comes back unchanged.
            if(!sb.toString().contains("?"))
                sb.append("?");
            else
                sb.append("&");
            sb.append(_query);
        }
        return sb.toString();
    }
}
