/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the placer of a banner slot;
 * the size it offers is the one its container was asked for.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.impl.ak;
import com.yandex.mobile.ads.impl.do_;

final class c extends do_ {
    private final g container;

    c(g container) {
        this.container = container;
    }

    @Override
    public ak b() {
        return container.adSize;
    }
}
