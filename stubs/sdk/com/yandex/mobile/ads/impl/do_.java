/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the placer of an ad slot.
 */
package com.yandex.mobile.ads.impl;

public abstract class do_ {

    /** The size the slot offers. */
    public abstract ak b();
}
