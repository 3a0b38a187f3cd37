/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the type of an ad slot.
 */
package com.yandex.mobile.ads.impl;

public enum u {
    BANNER
}
