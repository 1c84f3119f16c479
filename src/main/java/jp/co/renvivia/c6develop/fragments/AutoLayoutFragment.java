/*
 * Builds a scrolling page from the layout entries in MainActivity.currentPageLayout, turning each
 * entry into an image slider, an HTML WebView or a single image, and stacking them in order in a
 * LinearLayout inside a SwipeRefreshLayout. The host activity is expected to implement
 * CustomWebViewClient.UrlHandler, which is handed to every WebView's client, and
 * RefreshLayoutListener, which receives swipe-to-refresh. The host ends the spinner by calling
 * stopRefreshing. onStop stops the spinner and halts auto-cycling on every slider it finds in the
 * container.
 */
package jp.co.renvivia.c6develop.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.glide.slider.library.SliderLayout;

import java.util.ArrayList;

import jp.co.renvivia.c6develop.MainActivity;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;

import net.ultra_chichi.app.R;

public class AutoLayoutFragment extends Fragment {

    public static final String TAG = "a";
    /**
     * Set during attach and passed to each WebView's CustomWebViewClient; stays null when the host
     * does not implement UrlHandler.
     */
    private CustomWebViewClient.UrlHandler listener;
    private RefreshLayoutListener refreshListener;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Children are added in the order of the layout entries; onStop scans them to find sliders.
     */
    private LinearLayout container;

    /**
     * Returns null for a null or empty list, so the caller adds nothing. Null or empty URLs are
     * skipped one by one, so a list holding only empty strings still yields a non-null slider with
     * no pages.
     */
    private SliderLayout createSlider(ArrayList<String> images) {

        if (images == null || images.size() == 0) return null;

        final SliderLayout slider = new SliderLayout(getContext());

        for (final String url : images) {

            if (url == null || url.equals("")) continue;

            final com.bumptech.glide.request.RequestOptions option = new com.bumptech.glide.request.RequestOptions();
            option.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE);

            final com.glide.slider.library.SliderTypes.TextSliderView textSliderView = new com.glide.slider.library.SliderTypes.TextSliderView(getContext());

            textSliderView.image(url).setRequestOption(option);

            slider.addSlider(textSliderView);
        }

        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        // Both indicator colors are 0, a fully transparent ARGB value, so the indicator dots are
        // invisible.
        slider.getPagerIndicator().setDefaultIndicatorColor(0, 0);

        slider.addOnPageChangeListener(new com.glide.slider.library.Tricks.ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Cycling stays off at first and is started later by the delayed runnables below.
        slider.stopAutoCycle();

        // Timing: at 1500 ms the page duration becomes 5000 ms, and only if the list had more than
        // one entry does cycling start 2000 ms later, 3.5 s after creation. The count uses the raw
        // list, so two entries of which one is empty still start cycling.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slider.setDuration(5000);
                if (images.size() > 1) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slider.startAutoCycle();
                    }
                }, 2000);
            }
        }, 1500);

        return slider;
    }

    /**
     * Returns null for null or empty HTML, and the caller then skips the entry.
     */
    private WebView createWebView(String htmlText) {

        if (htmlText == null || htmlText.equals("")) return null;

        WebView webView = new WebView(getContext());

        webView.setWebViewClient(new CustomWebViewClient(listener));

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setLongClickable(false);

        // MainActivity.customerCd must be non-null here, because String.replace throws on a null
        // replacement.
        htmlText = htmlText.replace("[customer_cd]", MainActivity.customerCd);

        webView.loadData(htmlText, "text/html; charset=utf-8", "utf-8");

        return webView;
    }

    /**
     * Skips all work when listener is already set, so an earlier assignment is kept and
     * refreshListener is not checked again.
     */
    @Override
    public void onAttach(Activity activity) {

        Log.i(TAG, "onAttach activity");

        super.onAttach(activity);

        if (listener != null) return;

        if (activity instanceof CustomWebViewClient.UrlHandler) {
            listener = (CustomWebViewClient.UrlHandler) activity;
        }
        else {
            Log.e(TAG, activity.getClass().getSimpleName() + " must implement WebFragment.CustomWebViewListener");
        }

        if (activity instanceof RefreshLayoutListener) {
            refreshListener = (RefreshLayoutListener) activity;
        }
        else {
            Log.e(TAG, activity.getClass().getSimpleName() + " must implement RefreshLayoutListener");
        }
    }

    /**
     * Unlike the Activity overload, this one always reassigns both listeners.
     */
    @Override
    public void onAttach(Context context) {

        Log.i(TAG, "onAttach context");

        super.onAttach(context);

        if (context instanceof CustomWebViewClient.UrlHandler) {
            listener = (CustomWebViewClient.UrlHandler) context;
        }
        else {
            Log.e(TAG, context.getClass().getSimpleName() + " must implement WebFragment.CustomWebViewListener");
        }

        if (context instanceof RefreshLayoutListener) {
            refreshListener = (RefreshLayoutListener) context;
        }
        else {
            Log.e(TAG, context.getClass().getSimpleName() + " must implement RefreshLayoutListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_auto_layout, container, false);

        this.container = view.findViewById(R.id.auto_layout);

        refreshLayout = view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });

        // With no layout entries, only the empty refresh layout is shown.
        if (MainActivity.currentPageLayout.getLayout() != null && MainActivity.currentPageLayout.getLayout().size() > 0) {

            for (PageLayout.LayoutDetail layout: MainActivity.currentPageLayout.getLayout()) {

                String type = layout.getType();

                // Entries with a null type are skipped. Unknown types match no branch below and
                // add nothing.
                if (type == null) continue;

                // Converts dp to pixels: a height of 200 at density 2.0 gives 400 px. The int cast
                // truncates, so a margin of 15 at density 1.5 becomes 22.
                float scale = getContext().getResources().getDisplayMetrics().density;

                int height = (int)(layout.getHeight() * scale);
                int margin = (int)(layout.getMargin() * scale);

                if (type.equals("image_slide_view")) {

                    SliderLayout slider = this.createSlider(layout.getImage_urls());

                    if (slider == null) continue;

                    // The slider fills the width at the fixed height, with the same margin on all
                    // four sides.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

                    params.setMargins(margin, margin, margin, margin);
                    params.gravity = Gravity.CENTER;

                    slider.setLayoutParams(params);

                    this.container.addView(slider);
                }
                else if (type.equals("label_view")) {

                    WebView webView = this.createWebView(layout.getText());

                    if (webView == null) continue;

                    // Wraps content, so its size comes from the loaded HTML rather than the
                    // entry's height.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.setMargins(margin, margin, margin, margin);

                    webView.setLayoutParams(params);

                    this.container.addView(webView);
                }
                else if (type.equals("image_view")) {

                    // A null URL list or an empty one (get(0) throws) lands in the catch, and the
                    // entry is silently dropped. Only the first URL is shown.
                    try {

                        ImageView imageView = new ImageView(getContext());

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

                        params.setMargins(margin, margin, margin, margin);

                        imageView.setLayoutParams(params);

                        com.bumptech.glide.Glide.with(getContext()).load(layout.getImage_urls().get(0)).into(imageView);

                        this.container.addView(imageView);

                    }
                    catch (Exception ignored) {

                    }
                }
            }
        }
        return view;
    }

    /**
     * Stops the refresh spinner and halts auto-cycling on every SliderLayout child, so no slider
     * keeps paging while the fragment is not visible.
     */
    @Override
    public void onStop() {

        Log.d(TAG, "onStop...");

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof SliderLayout) {
                Log.d(TAG, "stopping sliderLayout...");
                ((SliderLayout)child).stopAutoCycle();
            }
        }

        super.onStop();
    }

    /**
     * Called by the host once a refresh finishes. It does nothing before the view is created.
     */
    public void stopRefreshing() {
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }

    /**
     * Implemented by the host activity to perform the actual reload when the user swipes down.
     */
    public interface RefreshLayoutListener {
        void onRefresh();
    }
}
