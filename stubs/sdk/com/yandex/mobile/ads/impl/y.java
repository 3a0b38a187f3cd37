/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the web view of an ad.
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.webkit.WebView;

public class y extends WebView {

    public y(Context context) {
        super(context);
    }

    /** Releases the view once it has left its slot. */
    public void g() {
        destroy();
    }
}
