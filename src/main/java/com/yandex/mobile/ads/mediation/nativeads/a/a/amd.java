/*
 * Rewrites a pair of measure specs so a view keeps its ratio. When one side is EXACTLY and the
 * other AT_MOST or UNSPECIFIED, the flexible side becomes an EXACTLY size derived from the exact
 * side through the ratio. Under AT_MOST that size is capped by the parent's limit. The result goes
 * into one holder object that is reused on every call, so callers must read it before measuring
 * again.
 */
package com.yandex.mobile.ads.mediation.nativeads.a.a;

import android.view.View;

final class amd
{
    private final com.yandex.mobile.ads.mediation.nativeads.a.a.ama b;
    /**
     * The nested class is also named ama, so the package-level ama has to be written with its full
     * name in field b.
     */
    private final ama a = new ama();

    amd( final float ratio )
    {
        this.b = new com.yandex.mobile.ads.mediation.nativeads.a.a.ama( ratio );
    }

    final ama a( int widthMeasureSpec, int heightMeasureSpec )
    {
        final int widthMode = View.MeasureSpec.getMode( widthMeasureSpec );
        final int heightMode = View.MeasureSpec.getMode( heightMeasureSpec );
        final int width = View.MeasureSpec.getSize( widthMeasureSpec );
        final int height = View.MeasureSpec.getSize( heightMeasureSpec );

        // With ratio 16/9, width EXACTLY 320 and height AT_MOST 150: 320 / 1.78 rounds to 180,
        // which is capped to 150, giving height EXACTLY 150; if both sides are exact, or both
        // flexible, the specs pass through unchanged.
        if( widthMode == View.MeasureSpec.EXACTLY && a( heightMode ) )
        {
            heightMeasureSpec = a( this.b.b( width ), height, heightMode );
        }
        else if( heightMode == View.MeasureSpec.EXACTLY && a( widthMode ) )
        {
            widthMeasureSpec = a( this.b.a( height ), width, widthMode );
        }

        this.a.a = widthMeasureSpec;
        this.a.b = heightMeasureSpec;
        return this.a;
    }

    private static boolean a( final int mode )
    {
        return mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.UNSPECIFIED;
    }

    private static int b( final int size, final int maxSize, final int specMode )
    {
        return specMode == View.MeasureSpec.AT_MOST ? Math.min( maxSize, size ) : size;
    }

    private static int a( final int size, final int maxSize, final int specMode )
    {
        final int clampedSize = b( size, maxSize, specMode );
        return View.MeasureSpec.makeMeasureSpec( clampedSize, View.MeasureSpec.EXACTLY );
    }

    static final class ama
    {
        int a;
        int b;
    }
}
