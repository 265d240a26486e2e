package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the toolbar style it names.
 */
final class ThemeUtils {
    private ThemeUtils() { }

    /** The resource a theme attribute refers to, or 0. */
    static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The text colours of a style: primary and secondary. */
    static TypedArray loadStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getTextColor(TypedArray style) {
        int color = style.getColor(0, 0xFFFFFFFF);
        style.recycle();
        return color;
    }

    /** The style's secondary text colour, or the active colour at half strength. */
    static int getInactiveColor(TypedArray style, int activeColor) {
        int color = style.getColor(1, (activeColor & 0x00FFFFFF) | 0x80000000);
        style.recycle();
        return color;
    }
}
