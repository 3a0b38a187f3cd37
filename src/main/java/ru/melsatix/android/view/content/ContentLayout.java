/*
 * Opens the main menu on a rightward horizontal swipe over the content. It fires at most once per
 * gesture: it sets the start X to -1, which fails the non-negative check until the next down event
 * resets it.
 */
package ru.melsatix.android.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.Report;

public class ContentLayout extends BaseContentView {

    public ContentLayout(Context context) {
        super((MainActivity) context);
    }

    public ContentLayout(Context context, AttributeSet attrs) {
        super((MainActivity) context, attrs);
    }

    public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super((MainActivity) context, attrs, defStyle);
    }

    @Override
    protected boolean onActionMove(MotionEvent event) {
        // horizontal swipe to the right opens the main menu
        if (!(event.getX() - touchStartX <= MIN_WIDTH_INTERVAL_TO_SHOW_MENU) && !(touchStartX < 0)
                && !(Math.abs(touchStartY - event.getY()) >= MAX_HEIGHT_INTERVAL_TO_SHOW_MENU)
                && weakActivity.get() != null) {
            weakActivity.get().toggleMenu(true);
            // Logged as an analytics event each time the swipe opens the menu.
            Report.sendAnalyticsEvent("MainMenu", "Open", "Title");
            touchStartX = -1;
            afterMovingUp = true;
            return true;
        }
        return false;
    }
}
