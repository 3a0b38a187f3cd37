/*
 * Stand-in for the Yandex Mobile Ads SDK (not served here): an ad request. The project sets no
 * targeting on it.
 */
package com.yandex.mobile.ads.common;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
