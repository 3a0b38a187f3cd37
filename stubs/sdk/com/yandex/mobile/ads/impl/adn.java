/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the tracker of a slot's
 * ad request; it keeps the last response given to the slot.
 */
package com.yandex.mobile.ads.impl;

public final class adn implements id {
    private s<String> lastResponse;

    public void a(s<String> adResponse) {
        lastResponse = adResponse;
    }
}
