/*
 * FrameLayout used by ama as the outermost wrapper. After each layout pass where its bounds
 * changed, it sets its first child's visibility from that child's own first child. In the
 * hierarchy ama builds, this means the NativeAdView follows the original ad view.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class amf extends FrameLayout
{
    public amf( final Context context )
    {
        super( context );
    }

    @Override
    protected void onLayout( final boolean changed, final int left, final int top, final int right, final int bottom )
    {
        super.onLayout( changed, left, top, right, bottom );
        if( changed )
        {
            // Copy the wrapped child's visibility to its wrapper, showing it when the child is invisible
            final View view = getChildAt(0);
            if( view != null && view instanceof ViewGroup )
            {
                final View child = ((ViewGroup) view).getChildAt(0);
                if( child != null )
                {
                    final int visibility = child.getVisibility();
                    // GONE is copied as is, so an ad view set to GONE also collapses its
                    // NativeAdView; VISIBLE and INVISIBLE both end up VISIBLE.
                    view.setVisibility( visibility == View.INVISIBLE ? View.VISIBLE : visibility );
                }
            }
        }
    }
}
