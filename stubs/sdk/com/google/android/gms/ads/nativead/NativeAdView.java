/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served here): the frame that wraps a native
 * ad's views. No native ad is ever set on it, so destroy() has nothing to release.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }

    public void destroy() {
    }
}
