/*
 * FrameLayout that keeps a fixed width-to-height ratio: onMeasure lets amd turn one exact
 * dimension into an exact size for the other before FrameLayout measures itself and its children.
 */
package com.yandex.mobile.ads.mediation.nativeads.a.a;

import android.content.Context;
import android.widget.FrameLayout;

public final class amc extends FrameLayout
{
    private final amd a;

    public amc( final Context context, final float ratio )
    {
        super( context );
        this.a = new amd( ratio );
    }

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        final amd.ama result = a.a( widthMeasureSpec, heightMeasureSpec );
        super.onMeasure( result.a, result.b );
    }
}
