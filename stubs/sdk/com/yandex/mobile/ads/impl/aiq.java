/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): picks the mediation
 * adapter for a response. This stand-in has one kind of adapter.
 */
package com.yandex.mobile.ads.impl;

import com.yandex.mobile.ads.mediation.banner.b;

public final class aiq {

    public b a(s<String> adResponse) {
        return new b();
    }
}
