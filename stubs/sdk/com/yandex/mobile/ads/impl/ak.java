/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): an ad size. A FIXED size
 * is given in dp; a FLEXIBLE one takes the whole screen it may get.
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.util.DisplayMetrics;

public class ak {
    private final a type;
    private final int widthDp;
    private final int heightDp;

    public enum a {
        FIXED,
        FLEXIBLE
    }

    protected ak(a type, int widthDp, int heightDp) {
        this.type = type;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public final a c() {
        return type;
    }

    /** Width in pixels. */
    public final int b(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return type == a.FIXED ? Math.round(widthDp * metrics.density) : metrics.widthPixels;
    }

    /** Height in pixels. */
    public final int a(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return type == a.FIXED ? Math.round(heightDp * metrics.density) : metrics.heightPixels;
    }
}
