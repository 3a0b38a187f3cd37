/*
 * ViewPager that, before paging on a horizontal drag, asks the image on the current page whether
 * it can still scroll that way. If it can, the drag goes to the image instead of turning the page.
 */
package ru.melsatix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.view.content.TouchImageView;
import ru.melsatix.android.view.content.ads.GalleryImageView;

/**
 * Свой View Pager, учитывающий горизонтальную прокрутку изображения
 * внутри текущего слайда.
 */
public class MyViewPager extends ViewPager {

    /**
     * Конструктор.
     * @param context Контекст.
     */
    public MyViewPager(Context context) {
        super(App.getContext());
    }

    /**
     * Конструктор.
     * @param context Контекст.
     * @param attrs Атрибуты.
     */
    public MyViewPager(Context context, AttributeSet attrs) {
        super(App.getContext(), attrs);
    }

    @Override
    protected boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
        try {
            // This lookup expects each page to carry its position as its tag, and to be a
            // GalleryImageView whose imageView is a TouchImageView.
            GalleryImageView currentChild = (GalleryImageView) findViewWithTag(getCurrentItem());

            // A true result tells ViewPager that the child will take the drag of dx, so the pager
            // does not switch pages.
            return ((TouchImageView) currentChild.imageView).canScrollHor(dx);
        } catch (ClassCastException e) {
            Report.sendExceptionReport(e);
        } catch (NullPointerException e) {
            Report.sendExceptionReport(e);
        }
        // When the page is missing or not of the expected type, the error is reported and false
        // lets the pager handle the swipe itself.
        return false;
    }


}
