/*
 * Holds pixel sizes for two paddings and the action-bar height, read once from dimension
 * resources.
 */
package ru.melsatix.android.view;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class ViewShowHelper {

    /**
     * These are read when the class first loads, so App.getContext() must already return a valid
     * context by then.
     */
    public static final int IN_PADDING = App.getContext().getResources().getDimensionPixelSize(R.dimen.in_padding);
    public static final int OUT_PADDING = App.getContext().getResources().getDimensionPixelSize(R.dimen.out_padding);
    public static final int ACTIONBAR_HEIGHT = App.getContext().getResources().getDimensionPixelSize(R.dimen.browse_top_bar_height);


    private ViewShowHelper() {
        // закрытый конструктор
    }

}
