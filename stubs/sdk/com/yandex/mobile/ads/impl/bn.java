/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): passes a user action on a
 * shown ad to the matching listener method.
 */
package com.yandex.mobile.ads.impl;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.common.a;

public final class bn {

    public void a(BannerAdEventListener listener, a adEvent) {
        if (adEvent == a.LEFT_APPLICATION) {
            listener.onLeftApplication();
        } else {
            listener.onReturnedToApplication();
        }
    }
}
