/*
 * Stand-in for the Yandex Mobile Ads SDK (not served here): the size asked for a banner.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.impl.ak;

public final class AdSize extends ak {

    private AdSize(a type) {
        super(type, 0, 0);
    }

    public static AdSize flexibleSize() {
        return new AdSize(a.FLEXIBLE);
    }
}
