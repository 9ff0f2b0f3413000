package com.rennonor.lagudjremix.lengkap;

import android.content.Context;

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
}
