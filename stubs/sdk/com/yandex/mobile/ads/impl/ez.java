/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the load manager of
 * native ads. This stand-in loads no native ads, so it holds nothing.
 */
package com.yandex.mobile.ads.impl;

public final class ez {
}
