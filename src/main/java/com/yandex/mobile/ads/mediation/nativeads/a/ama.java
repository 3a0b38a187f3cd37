/*
 * Installs a NativeAdView around an arbitrary view by re-parenting it in place, building parent →
 * amf container → NativeAdView → original view. The container keeps the original index and layout
 * params. The removal method reverses this only when the view's parent and grandparent carry the
 * ids set during installation. It then destroys the NativeAdView and puts the view back at the
 * container's old index. A view without a ViewGroup parent is left untouched by both methods.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAdView;

final class ama implements amd<View>
{
    @Override
    public void a( final View childView, final NativeAdView nativeAdView, final com.yandex.mobile.ads.mediation.base.AdGravityProvider gravityProvider )
    {
        final ViewGroup parentGroup = b( childView );
        if( parentGroup != null )
        {
            final Context context = childView.getContext();

            // Index and params are read before removeView because the container reuses them, and
            // they cannot be read from the view once it is detached.
            final int childIndex = parentGroup.indexOfChild( childView );
            final ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();

            parentGroup.removeView( childView );

            // Wrap original child with the native ad view:
            nativeAdView.setId( 2309 );
            nativeAdView.addView( childView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) );

            // Wrap the native ad view with container:
            final FrameLayout frameLayout = new amf( context );
            // The removal path recognises the NativeAdView and this container only by ids 2309 and
            // 1997, so these values must match the checks there.
            frameLayout.setId( 1997 );
            frameLayout.addView( nativeAdView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) );

            // The container takes the child's old slot and params, so the parent lays it out
            // exactly where the child was.
            parentGroup.addView( frameLayout, childIndex, layoutParams );
        }
    }

    @Override
    public void a( final View childView )
    {
        final ViewGroup nativeAdViewParent = b( childView );
        // Requires the parent to have id 2309 and the grandparent id 1997; any other shape, such
        // as a view that was never wrapped, makes the method do nothing.
        final ViewGroup nativeAdView = (nativeAdViewParent == null) || (nativeAdViewParent.getId() != 2309) ? null : b( nativeAdViewParent );

        final ViewGroup frameLayout = (nativeAdView == null) || (nativeAdView.getId() != 1997) ? null : nativeAdView;
        if( frameLayout != null )
        {
            final ViewGroup parentGroup = b( frameLayout );
            if( parentGroup != null )
            {
                final int childIndex = parentGroup.indexOfChild( frameLayout );
                final ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();

                // Detach child view and destroy the native ad view:
                final View wrappedChildView = frameLayout.findViewById( 2309 );
                // The lookup searches the container's subtree by id; the instanceof check also
                // skips removal and destroy when nothing is found.
                if( wrappedChildView instanceof NativeAdView )
                {
                    final NativeAdView metricaNativeAdView = (NativeAdView) wrappedChildView;
                    metricaNativeAdView.removeView( childView );
                    frameLayout.removeView( metricaNativeAdView );
                    metricaNativeAdView.destroy();
                }

                // Remove the container:
                parentGroup.removeView( frameLayout );

                // Restore original child view:
                parentGroup.addView( childView, childIndex, layoutParams );
            }
        }
    }

    private static ViewGroup b( final View view )
    {
        final ViewParent childParent = view.getParent();
        return childParent instanceof ViewGroup ? (ViewGroup) childParent : null;
    }
}
