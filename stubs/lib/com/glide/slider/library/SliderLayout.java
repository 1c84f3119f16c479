/*
 * Stand-in for GlideSlider's SliderLayout (not served here): shows the slides added to it one at a
 * time, each image loaded with Glide and the slide's RequestOptions. Between startAutoCycle() and
 * stopAutoCycle() it moves to the next slide every setDuration() ms and tells its listeners.
 */
package com.glide.slider.library;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.glide.slider.library.Indicators.PagerIndicator;
import com.glide.slider.library.SliderTypes.TextSliderView;
import com.glide.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;

public class SliderLayout extends FrameLayout {

    public enum Transformer { Default }

    public enum PresetIndicators { Center_Bottom }

    private final ArrayList<TextSliderView> slides = new ArrayList<>();
    private final ArrayList<ViewPagerEx.OnPageChangeListener> listeners = new ArrayList<>();
    private final ImageView imageView;
    private final PagerIndicator pagerIndicator = new PagerIndicator();
    private final Handler handler = new Handler();
    private Transformer transformer;
    private PresetIndicators presetIndicator;
    private long duration = 4000;
    private int currentPosition;
    private boolean cycling;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!cycling || slides.isEmpty()) return;
            showSlide((currentPosition + 1) % slides.size());
            // Listeners hear only onPageSelected, and only from the auto cycle; the real pager
            // also reports scrolling, scroll state and pages the user swipes to.
            for (ViewPagerEx.OnPageChangeListener listener : listeners) {
                listener.onPageSelected(currentPosition);
            }
            handler.postDelayed(this, duration);
        }
    };

    public SliderLayout(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSlider(TextSliderView slide) {
        slides.add(slide);
        if (slides.size() == 1) showSlide(0);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The transformer is only stored here; GlideSlider's SliderLayout applies it to its pager,
     * while this stub swaps each slide in with no animation.
     */
    public void setPresetTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void setPresetIndicator(PresetIndicators presetIndicator) {
        this.presetIndicator = presetIndicator;
    }

    public PagerIndicator getPagerIndicator() {
        return pagerIndicator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void startAutoCycle() {
        stopAutoCycle();
        cycling = true;
        handler.postDelayed(next, duration);
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(next);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private void showSlide(int position) {
        currentPosition = position;
        TextSliderView slide = slides.get(position);
        Glide.with(getContext()).load(slide.getUrl()).apply(slide.getRequestOption()).into(imageView);
    }
}
