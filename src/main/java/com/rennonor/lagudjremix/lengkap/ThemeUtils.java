package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and sizes the screens take from the app's theme and resources.
 */
public class ThemeUtils {

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * @return The width, in pixels, that a grid cell aims at.
     */
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }

    /**
     * @return The resource the theme's attribute refers to, or 0 when the theme has none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static int getBackgroundColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * @return A slightly translucent white on a dark background, and black on a light one.
     */
    public static int getForegroundColor(int backgroundColor) {
        double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor);
        return luminance < 128 ? 0xDFFFFFFF : 0xDF000000;
    }

    /**
     * @return The active colour half way to the background, for controls that are off.
     */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(backgroundColor)) / 2,
                (Color.green(activeColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(activeColor) + Color.blue(backgroundColor)) / 2);
    }
}
