/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): a mediation adapter of a
 * banner slot. No mediated ad network is reached: a load reports "No fill" to the slot.
 */
package com.yandex.mobile.ads.mediation.banner;

import android.content.Context;

import com.yandex.mobile.ads.impl.acn;
import com.yandex.mobile.ads.impl.m;
import com.yandex.mobile.ads.impl.s;

public final class b {
    private acn controller;

    public b a(acn controller) {
        this.controller = controller;
        return this;
    }

    public void a(Context context, s<String> adResponse) {
        if (controller != null) {
            controller.a(new m(4, "No fill"));
        }
    }

    /** Releases the adapter: it reports no more. */
    public void a(Context context) {
        controller = null;
    }
}
