/*
 * Slides the left content panel using the activity's `contentLeftOpen` flag. A leftward swipe of
 * more than 50 pixels acts while the panel is closed, and a rightward swipe acts while it is open.
 * In both cases vertical drift must stay under 50.
 */
package ru.melsatix.android.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.Report;

public class ContentLeftView extends BaseContentView {

    public ContentLeftView(Context context) {
        super((MainActivity) context);
    }

    public ContentLeftView(Context context, AttributeSet attrs) {
        super((MainActivity) context, attrs);
    }

    public ContentLeftView(Context context, AttributeSet attrs, int defStyle) {
        super((MainActivity) context, attrs, defStyle);
    }

    @Override
    protected boolean onActionMove(MotionEvent event) {
        // swipe left while closed or swipe right while open slides the content
        if (weakActivity.get() != null
                && ((!(touchStartX - event.getX() <= MIN_WIDTH_INTERVAL_TO_SHOW_MENU) && !weakActivity.get().contentLeftOpen)
                || (!(event.getX() - touchStartX <= MIN_WIDTH_INTERVAL_TO_SHOW_MENU) && weakActivity.get().contentLeftOpen))
                && !(Math.abs(touchStartY - event.getY()) >= MAX_HEIGHT_INTERVAL_TO_SHOW_MENU)) {
            // The home-left item is looked up inside this view's own hierarchy and passed as the
            // view argument. The result is null if that item is not a descendant of this view.
            weakActivity.get().slideFragments(findViewById(R.id.actionbar_item_home_left));
            Report.sendAnalyticsEvent("MainMenu", "Open", "Slide");
            // Setting the start to -1 makes the leftward distance negative for the rest of this
            // gesture, until the next down event records a new start.
            touchStartX = -1;
            afterMovingUp = true;
            return true;
        }
        return false;
    }
}
