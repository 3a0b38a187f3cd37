/*
 * Picks the install strategy for a view: FrameLayouts get amb and any other view gets ama, both
 * single instances shared through the static map.
 */
package com.yandex.mobile.ads.mediation.nativeads.a;

import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public final class ame
{
    private static final Map<String, amd> a = new HashMap<String, amd>()
    {
        {
            put( "custom_view", new ama() );
            put( "frame_layout", new amb() );
        }
    };

    public static amd a( final View view )
    {
        final String key = view instanceof FrameLayout ? "frame_layout" : "custom_view";
        return a.get( key );
    }
}
