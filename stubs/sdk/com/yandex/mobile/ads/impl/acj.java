/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): layout of an ad view in
 * its slot, centred at the size of its ad.
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.widget.RelativeLayout;

public final class acj {

    public static final class d {
        public static RelativeLayout.LayoutParams a(Context context, ak adSize) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(adSize.b(context), adSize.a(context));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            return layoutParams;
        }
    }
}
