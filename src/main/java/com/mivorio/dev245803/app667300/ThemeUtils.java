package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads a colour out of a style that a theme attribute names.
 */
final class ThemeUtils {
    /** The resource id the attribute points to, or 0 when the theme does not set it. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the style. */
    static TypedArray getStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /** Reads the colour and recycles the array. */
    static int getColor(TypedArray style) {
        int color = style.getColor(0, 0xDFFFFFFF);
        style.recycle();
        return color;
    }
}
