package com.elvovex.dj_nofin_asia_remix_offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for laying out the grid.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True on a large screen or bigger.
     */
    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
