/*
 * Stand-in for GlideSlider's ViewPagerEx (not served here): only its page change listener, which
 * SliderLayout tells of each slide it moves to.
 */
package com.glide.slider.library.Tricks;

public class ViewPagerEx {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
