/*
 * Stand-in for GlideSlider's TextSliderView (not served here): one slide, an image url and the
 * Glide options that SliderLayout loads it with.
 */
package com.glide.slider.library.SliderTypes;

import android.content.Context;

import com.bumptech.glide.request.RequestOptions;

public class TextSliderView {

    private String url;
    private RequestOptions requestOption = new RequestOptions();

    /**
     * The context is ignored; this stub builds no slide view of its own.
     */
    public TextSliderView(Context context) {
    }

    public TextSliderView image(String url) {
        this.url = url;
        return this;
    }

    public TextSliderView setRequestOption(RequestOptions requestOption) {
        this.requestOption = requestOption;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public RequestOptions getRequestOption() {
        return requestOption;
    }
}
