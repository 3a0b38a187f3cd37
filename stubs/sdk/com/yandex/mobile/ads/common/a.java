/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): a user action on a shown ad,
 * which bn passes on to the matching BannerAdEventListener method.
 */
package com.yandex.mobile.ads.common;

public enum a {
    LEFT_APPLICATION,
    RETURNED_TO_APPLICATION
}
