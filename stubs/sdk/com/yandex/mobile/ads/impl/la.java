/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the report data of ad
 * requests. This stand-in sends no reports, so its provider gives nothing.
 */
package com.yandex.mobile.ads.impl;

public final class la {

    public interface a {
    }
}
