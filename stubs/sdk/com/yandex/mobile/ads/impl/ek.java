/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): reports the outcome of
 * ad requests. It reports nowhere: the outcomes go to the log, and it needs no request tracker or
 * report data for that.
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.util.Log;

public final class ek {

    public ek(Context context, ez nativeAdLoadManager) {
    }

    public void a(id adRequest) {
    }

    public void a(la.a reportDataProvider) {
    }

    public void a(m error) {
        Log.d("YandexMobileAds", "ad request failed: " + error.a() + " " + error.b());
    }

    public void a() {
        Log.d("YandexMobileAds", "ad loaded");
    }
}
