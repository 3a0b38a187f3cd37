/*
 * Converts the display's pixel width or height into dp by dividing by the display density and
 * rounding.
 */
package com.yandex.mobile.ads.mediation.base;

import android.content.Context;

/**
 * Utility class that helps to get information about screen.
 */
public final class ScreenUtils {

    public static int getScreenWidthDp(Context context) {
        return toDp(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    public static int getScreenHeightDp(Context context) {
        return toDp(context, context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Float division, then rounding to the nearest int. For example, 1080 px at density 2.625
     * gives 411.43, which rounds to 411.
     */
    private static int toDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
