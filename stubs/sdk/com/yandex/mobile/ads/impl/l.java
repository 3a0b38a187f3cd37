/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the listener of an ad
 * slot's loads.
 */
package com.yandex.mobile.ads.impl;

public interface l {
    /** The load failed. */
    void a(m error);

    /** An ad was loaded. */
    void c();
}
