/*
 * A bottom action bar with a fixed background and id. Icon buttons are added directly to the bar
 * and chained left to right, and an id that is already present is never added twice.
 */
package ru.melsatix.android.view.actionbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import ru.melsatix.R;
import ru.melsatix.android.model.utils.ViewUtils;

public class BottomActionBarLayout extends BaseActionBarLayout {

    public BottomActionBarLayout(Context context) {
        super((Activity) context);
    }

    public BottomActionBarLayout(Context context, AttributeSet attrs) {
        super((Activity) context, attrs);
    }

    public BottomActionBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super((Activity) context, attrs, defStyle);
    }

    @Override
    void init() {
        setBackgroundResource(R.drawable.mainmenu_top_background);
        // Background fix is applied after setting the background, since it works on the view's
        // current background.
        ViewUtils.fixBackgroundRepeat(this);
        setId(R.id.bottom_actionbar);
        requestLayout();
    }

    /**
     * Unlike the top bar, there is no inner container here: the first button gets anchor -1, and
     * each later one is placed right of the last child.
     */
    public void addItem(int resId, int id) {
        if (findViewById(id) == null) {
            int childCount = getChildCount();
            addView(getItem(resId, id, childCount == 0 ? -1 : getChildAt(childCount - 1).getId()));
        }
    }
}
