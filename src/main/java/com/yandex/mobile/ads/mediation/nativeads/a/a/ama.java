/*
 * Converts between width and height by a fixed ratio, using 16/9 when the ratio given is 0; with
 * 16/9, a(90) is round(160.0) = 160 and b(160) is 90.
 */
package com.yandex.mobile.ads.mediation.nativeads.a.a;

final class ama
{
    private final float a;

    ama( final float ratio )
    {
        this.a = ratio == 0f ? 16f / 9f : ratio;
    }

    public int a( final int number )
    {
        return Math.round( number * a );
    }

    public int b( final int number )
    {
        return Math.round( number / a );
    }
}
