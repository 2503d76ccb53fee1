package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterWebviewActivity extends Activity {
    private Intent mIntent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        mIntent = getIntent();
        String url = mIntent.getStringExtra("URL");
        // Replaces a missing extra so that loadUrl never receives null.
        if (url == null)
            url = "";
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean
                    shouldOverrideUrlLoading(WebView view, String url){
                boolean stopLoading = false;
                // Returning true stops the WebView from loading the callback itself; any other URL
                // returns false and loads normally.
                if (url.startsWith("twitterapp://stylitics")){
                    String oauthVerifier = Uri.parse(url).
                            getQueryParameter("oauth_verifier");
                    // The launching intent is reused as the result, so its original extras come
                    // back too. The verifier is null if the callback has no such parameter.
                    mIntent.putExtra("oauth_verifier",
                            oauthVerifier);
                    setResult(RESULT_OK, mIntent);
                    finish();
                    stopLoading = true;
                }
                return stopLoading;
            }
        });
        webView.loadUrl(url);
    }
}
