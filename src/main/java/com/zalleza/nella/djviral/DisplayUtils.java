package com.zalleza.nella.djviral;

import android.content.Context;

public final class DisplayUtils {

    /**
     * True on screens at least 600dp wide in their smallest width, where grid columns adapt.
     */
    public static boolean shouldAdaptColumns(Context context) {
        // smallestScreenWidthDp is the same in both orientations, so rotating the device never
        // changes the answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Unlike the test above, this follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
