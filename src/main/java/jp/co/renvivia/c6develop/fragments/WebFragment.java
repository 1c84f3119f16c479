/*
 * Builds a fresh WebView each time the view is created and gives it a CustomWebViewClient bound to
 * the hosting activity. It turns JavaScript on and long clicks off, then loads the web_url of
 * MainActivity.currentPageLayout. canGoBack and goBack expose that view's own history to the
 * caller.
 */
package jp.co.renvivia.c6develop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.renvivia.c6develop.MainActivity;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;

/**
 * Shows the current page's web_url; its links go through CustomWebViewClient to the activity.
 */
public class WebFragment extends Fragment {

    public static final String TAG = "f";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // The activity gets link callbacks only if it implements UrlHandler; otherwise the client
        // is built with a null handler.
        CustomWebViewClient.UrlHandler listener = null;
        if (getActivity() instanceof CustomWebViewClient.UrlHandler) {
            listener = (CustomWebViewClient.UrlHandler) getActivity();
        }

        webView = new WebView(getContext());
        webView.setWebViewClient(new CustomWebViewClient(listener));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLongClickable(false);
        webView.loadUrl(MainActivity.currentPageLayout.getWeb_url());

        return webView;
    }

    public boolean canGoBack() {
        // Returns false before onCreateView has created the view, so a caller can check this first
        // and call goBack only on true.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
