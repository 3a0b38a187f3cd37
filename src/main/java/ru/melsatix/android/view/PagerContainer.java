package ru.melsatix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Контейнер ленты миниатюр: показывает соседние страницы своего ViewPager
 * по обе стороны от текущей, не обрезая их.
 */
public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context) {
        super(context);
        setClipChildren(false);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }
}
