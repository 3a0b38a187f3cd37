/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): view helpers of the
 * banner slot.
 */
package com.yandex.mobile.ads.impl;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

public final class gl {

    public static void a(View view, ViewTreeObserver.OnPreDrawListener listener) {
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /** Whether the view is on screen. */
    public static boolean b(View view) {
        return view != null && view.isShown();
    }

    /** Whether the view shows inside a parent of the given visibility. */
    public static boolean b(View view, int visibility) {
        return view != null && visibility == View.VISIBLE && view.getVisibility() == View.VISIBLE;
    }

    /** Takes the view out of its parent. */
    public static void a(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
