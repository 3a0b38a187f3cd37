/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): tells whether a banner's
 * HTML asks for a refresh URL (a refresh meta tag).
 */
package com.yandex.mobile.ads.impl;

import java.util.Locale;

public final class act {

    public boolean a(String htmlContent) {
        return htmlContent != null
                && htmlContent.toLowerCase(Locale.ROOT).contains("http-equiv=\"refresh\"");
    }
}
