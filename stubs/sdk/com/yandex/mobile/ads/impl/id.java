/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the tracker of an ad
 * request, as the request reporter takes it.
 */
package com.yandex.mobile.ads.impl;

public interface id {
}
