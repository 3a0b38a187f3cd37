/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): makes banner loaders.
 * The loaders of this stand-in follow no refresh URL, so the flag changes nothing.
 */
package com.yandex.mobile.ads.impl;

public final class acw {

    public static acw a() {
        return new acw();
    }

    public acw a(boolean forceRefreshUrl) {
        return this;
    }

    public acs a(y webView, acn controller, gq videoData, String blockId) {
        return new acs(webView, controller);
    }
}
