/*
 * Mirrors the left panel logic for the right panel using `contentRightOpen`. A leftward swipe of
 * more than 50 pixels acts while the panel is closed, a rightward one acts while it is open, and
 * vertical drift must stay under 50. Unlike the other panels, it logs no analytics event.
 */
package ru.melsatix.android.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.MainActivity;

public class ContentRightView extends BaseContentView {

    public ContentRightView(Context context) {
        super((MainActivity) context);
    }

    public ContentRightView(Context context, AttributeSet attrs) {
        super((MainActivity) context, attrs);
    }

    public ContentRightView(Context context, AttributeSet attrs, int defStyle) {
        super((MainActivity) context, attrs, defStyle);
    }

    @Override
    protected boolean onActionMove(MotionEvent event) {
        // swipe left while closed or swipe right while open slides the content
        if (weakActivity.get() != null
                && ((!(touchStartX - event.getX() <= MIN_WIDTH_INTERVAL_TO_SHOW_MENU) && !weakActivity.get().contentRightOpen)
                || (!(event.getX() - touchStartX <= MIN_WIDTH_INTERVAL_TO_SHOW_MENU) && weakActivity.get().contentRightOpen))
                && !(Math.abs(touchStartY - event.getY()) >= MAX_HEIGHT_INTERVAL_TO_SHOW_MENU)) {
            // Passes the home-right item found in this view's own subtree, which is null if it is
            // not a descendant.
            weakActivity.get().slideFragments(findViewById(R.id.actionbar_item_home_right));
            // Marks the swipe as consumed, so the up event is also intercepted by the base class.
            touchStartX = -1;
            afterMovingUp = true;
            return true;
        }
        return false;
    }
}
