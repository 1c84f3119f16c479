/*
 * Base for style objects built from a Context and XML attributes. It keeps the context, its
 * Resources and the attribute set for subclasses to read. Its final helpers resolve theme colours,
 * pixel dimensions, colours and drawables, the last two through ContextCompat.
 */
package com.stfalcon.chatkit.base;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

public abstract class AbstractStyle {
    protected Context context;
    protected Resources resources;
    protected AttributeSet attributes;

    protected AbstractStyle(Context context, AttributeSet attributes) {
        this.context = context;
        this.resources = context.getResources();
        this.attributes = attributes;
    }

    protected final int getAccentColor() {
        return getStyledColor(com.stfalcon.chatkit.R.attr.colorAccent);
    }

    /**
     * Reads the single requested attribute at index 0, uses 0 when no colour is found, and
     * recycles the TypedArray before returning the value.
     */
    protected final int getStyledColor(final int attr) {
        TypedValue value = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(value.data, new int[]{attr});
        final int res = typedArray.getColor(0, 0);
        typedArray.recycle();
        return res;
    }

    protected final int getDimensionSize(final int resId) {
        return resources.getDimensionPixelSize(resId);
    }

    protected final int getColorCompat(final int resId) {
        return ContextCompat.getColor(context, resId);
    }

    protected final Drawable getDrawableCompat(final int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    protected final Drawable getDrawableFallback(final int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
