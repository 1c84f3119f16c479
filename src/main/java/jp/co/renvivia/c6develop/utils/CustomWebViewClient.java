package jp.co.renvivia.c6develop.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.renvivia.c6develop.MainActivity;

public class CustomWebViewClient extends WebViewClient {

    public static final String TAG = "c";
    private UrlHandler listener;

    public CustomWebViewClient(UrlHandler listener) {
        setListener(listener);
    }

    /**
     * The first matching branch wins, and unmatched URLs return false so the WebView loads them
     * normally. With a null listener a matched link is still consumed, so nothing happens for it.
     */
    private boolean tryToConsume(WebView view, String url) {
        boolean consumed = false;

        Log.d(TAG, "tryToConsume: " + url);

        // Local
        if (url.startsWith("local://")) {
            consumed = true;
            url = url.replace("local://", "");
            if (listener != null) {
                listener.onLocalLink(view, url);
            }
        }
        // External
        else if (url.matches("^(line|twitter|fb)://.*$")) {
            consumed = true;
            if (listener != null) {
                listener.onExternalUrl(url);
            }
        }
        // 電話とメール特殊系
        else if (url.matches("^(tel|mailto):.*$")) {
            consumed = true;
            if (listener != null) {
                listener.onExternalUrl(url);
            }
        }
        // ShopDetailTabAutoLayoutでのhttp(s)リンク
        else if (url.matches("^http(s?)://.*$") && MainActivity.currentPageLayout != null && MainActivity.currentPageLayout.getBoard() != null && MainActivity.currentPageLayout.getBoard().equals("ShopDetailTabAutoLayout")) {
            // 現在Webページの場合はそのままWebView内で読み込む
            if (MainActivity.currentPageLayout.getIs_web() == 1) {
                // When the current page is itself web content (is_web 1) the link loads in place.
                // Any other is_web value sends it out through onExternalUrl.
                consumed = false;
            } else {
                consumed = true;
                if (listener != null) {
                    listener.onExternalUrl(url);
                }
            }
        }

        return consumed;
    }

    public void setListener(UrlHandler listener) {
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d(TAG, "shouldOverrideUrlLoading NEW");
        // On API 24 and later this is the overload that does the work. A request without a URL
        // falls back to the default handling.
        if (request != null && request.getUrl() != null)
            return tryToConsume(view, request.getUrl().toString());

        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation") // Needed for Android < 24
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading DEPRECATED");
        // Returning false on API 24 and later leaves classification to the request overload, so a
        // link is not handled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return false;

        if (url != null)
            return tryToConsume(view, url);

        return super.shouldOverrideUrlLoading(view, url);
    }

    public interface UrlHandler {
        void onLocalLink(WebView view, String localLinkPath);
        void onExternalUrl(String url);
    }
}
