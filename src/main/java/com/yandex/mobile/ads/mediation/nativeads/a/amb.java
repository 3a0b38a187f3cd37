/*
 * Handles FrameLayout containers without re-parenting. It adds the NativeAdView as an extra
 * full-size child of the container. Later it finds that child again by id, removes it and destroys
 * it.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAdView;

final class amb implements amd<View>
{
    @Override
    public void a( final View view )
    {
        // The cast throws if the view is not a FrameLayout; ame chooses this class only for
        // FrameLayout instances.
        final FrameLayout root = (FrameLayout) view;
        final View wrappedChildView = root.findViewById( 2309 );
        if( wrappedChildView instanceof NativeAdView )
        {
            final NativeAdView metricaNativeAdView = (NativeAdView) wrappedChildView;
            root.removeView( metricaNativeAdView );
            metricaNativeAdView.destroy();
        }
    }

    @Override
    public void a( final View view, final NativeAdView nativeAdView, final com.yandex.mobile.ads.mediation.base.AdGravityProvider gravityProvider )
    {
        final FrameLayout root = (FrameLayout) view;
        nativeAdView.setId( 2309 );
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        // The gravity is taken from the provider's AdChoices position.
        layoutParams.gravity = gravityProvider.getAdChoicesPosition();
        root.addView( nativeAdView, layoutParams );
    }
}
