// Stand-in for Capacitor's Android runtime (com.capacitorjs:core), which can't be had here:
// the bridge between the activity and the page in its WebView.
package com.getcapacitor;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void eval(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }
}
