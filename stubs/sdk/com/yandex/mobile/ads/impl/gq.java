/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the video data of a
 * banner. This stand-in loads no video, so it holds nothing.
 */
package com.yandex.mobile.ads.impl;

public final class gq {
}
