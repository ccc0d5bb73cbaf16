package com.zenmelin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Activity that implements WebView caching
 */
public abstract class FragmentActivityWebViewCache extends FragmentActivityWithTitle {
    private boolean webviewCacheEnabled;

    public FragmentActivityWebViewCache(boolean webviewCacheEnabled) {
        this.webviewCacheEnabled = webviewCacheEnabled;
    }

    /**
     * Used as a stack: the most recently returned WebView is handed out first.
     */
    @NonNull
    private ArrayList<WebView> webViewCache = new ArrayList<>();

    /**
     * Fetch a WebView instance, from cache or new one
     * @return WebView instance
     */
    @Nullable
    public WebView getWebView() {
        if (webViewCache.size()>0) {
            return webViewCache.remove(webViewCache.size()-1);
        }
        // The application context is used so a cached WebView holds no reference to this activity.
        WebView webView = new WebView(getApplicationContext());
        // Uses the software layer on API 11 to 13 only.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return webView;
    }

    /**
     * Adds the WebView as a return to fetch later (releases all references)
     *
     * @param webView_invalid   the WebView (set to null after call of this method)
     */
    public void putWebView(@NonNull WebView webView_invalid) {
        // Views are cached only while the activity is started and caching was enabled in the
        // constructor. Otherwise the view is not kept.
        if (!webviewCacheEnabled || !webviewDoCache)
            return;

        // release references
        webView_invalid.loadUrl("about:blank");

        webView_invalid.clearView();
        webView_invalid.clearAnimation();
        webView_invalid.clearHistory();
        webView_invalid.clearCache(false);

        webViewCache.add(webView_invalid);
    }

    /**
     * Stays false until onStart, and onStop sets it back.
     */
    private boolean webviewDoCache = false;

    /**
     * Empty cache when memory is low
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Cached views are dropped when memory is low, so getWebView() creates new ones
        // afterwards.
        webViewCache.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        webviewDoCache = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        webviewDoCache = false;
        // No views are kept while the activity is stopped.
        webViewCache.clear();
    }
}
