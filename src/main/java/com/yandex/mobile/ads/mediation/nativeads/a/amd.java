/*
 * Contract for installing a NativeAdView on a container view and for undoing that install later.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

import android.view.View;

import com.google.android.gms.ads.nativead.NativeAdView;

public interface amd<T extends View>
{
    void a( T container );

    void a( T container, NativeAdView nativeAdView, com.yandex.mobile.ads.mediation.base.AdGravityProvider mAdGravityProvider );
}
