package com.pritetix.freebookdiscovery.webdriver;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads a page in a hidden WebView, so its scripts run, and reads its HTML back.
 */
public class WebViewDriver {

    private static final long TIMEOUT_SECONDS = 20;

    private final ViewGroup parent;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebViewDriver(ViewGroup parent) {
        this.parent = parent;
    }

    /**
     * Called off the UI thread; waits for the page and returns its HTML, or null when it doesn't
     * load in time or the wait is interrupted.
     */
    public String loadPageHtml(final String url) {
        final CountDownLatch loaded = new CountDownLatch(1);
        final String[] html = new String[1];
        final WebView[] webView = new WebView[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView[0] = new WebView(parent.getContext());
                webView[0].setVisibility(View.GONE);
                webView[0].getSettings().setJavaScriptEnabled(true);
                webView[0].setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String finishedUrl) {
                        view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (loaded.getCount() > 0) {
                                    html[0] = decode(value);
                                    loaded.countDown();
                                }
                            }
                        });
                    }
                });
                parent.addView(webView[0]);
                webView[0].loadUrl(url);
            }
        });
        try {
            loaded.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView[0] != null) {
                    parent.removeView(webView[0]);
                    webView[0].destroy();
                }
            }
        });
        return html[0];
    }

    // evaluateJavascript hands the result over as JSON: the HTML comes as a JSON string.
    private static String decode(String value) {
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
