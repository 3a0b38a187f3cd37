/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the container of a banner
 * slot, which BannerController fills with ad views. It keeps the size the slot was asked for.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.RelativeLayout;

import com.yandex.mobile.ads.impl.ak;

class g extends RelativeLayout {
    ak adSize;

    g(Context context) {
        super(context);
    }
}
