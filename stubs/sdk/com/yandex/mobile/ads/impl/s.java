/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): an ad response, with the
 * size of its ad and its refresh period in seconds (0: no refresh).
 */
package com.yandex.mobile.ads.impl;

public final class s<T> {
    private final ak adSize;
    private final int refreshSeconds;

    public s(ak adSize, int refreshSeconds) {
        this.adSize = adSize;
        this.refreshSeconds = refreshSeconds;
    }

    public ak e() {
        return adSize;
    }

    public boolean D() {
        return refreshSeconds > 0;
    }

    /** Refresh period in milliseconds. */
    public long A() {
        return refreshSeconds * 1000L;
    }

    public int y() {
        return refreshSeconds;
    }
}
