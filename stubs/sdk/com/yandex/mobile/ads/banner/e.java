/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the web view of one banner
 * response, with the size of its ad. d is the page's background colour once the page gives one.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

import com.yandex.mobile.ads.impl.ak;
import com.yandex.mobile.ads.impl.s;
import com.yandex.mobile.ads.impl.y;

final class e extends y {
    Integer d;
    private final ak adSize;

    e(Context context, s<String> adResponse, ak adSize) {
        super(context);
        this.adSize = adSize;
        // BannerController looks the shown ad view up by this id
        setId(2);
    }

    ak c() {
        return adSize;
    }
}
