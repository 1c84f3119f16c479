/*
 * Stand-in for GlideSlider's PagerIndicator (not served here): keeps the indicator colours that
 * it is given.
 */
package com.glide.slider.library.Indicators;

/**
 * Colours are only kept; this stub draws no indicator dots.
 */
public class PagerIndicator {

    private int selectedColor;
    private int unselectedColor;

    public void setDefaultIndicatorColor(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
    }
}
