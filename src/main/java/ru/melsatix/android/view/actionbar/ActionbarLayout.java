/*
 * Builds the main top action bar from an inflated layout, with a title, a home icon, a row of icon
 * buttons and one drop-down menu panel. Buttons are chained left to right inside the items
 * container, each placed right of the last child added, and duplicates by id are skipped. Button
 * clicks go to the base class `onClick`, which forwards them to the fragment. The one exception is
 * a drop-down anchor, whose listener is replaced so it only toggles the menu. The drop-down
 * container holds at most one menu, which is found again through the fixed
 * `actionbar_drop_down_menu` id.
 */
package ru.melsatix.android.view.actionbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.ViewUtils;

public class ActionbarLayout extends BaseActionBarLayout {
    private ImageView homeButton;

    public ActionbarLayout(Context context) {
        super((Activity) context);
    }

    public ActionbarLayout(Context context, AttributeSet attrs) {
        super((Activity) context, attrs);
    }

    public ActionbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super((Activity) context, attrs, defStyle);
    }

    @Override
    void init() {
        // Inflates into this view itself, so every later `findViewById` call in this class
        // searches the inflated children.
        View.inflate(App.getContext(), R.layout.layout_actionbar, this);
        ViewUtils.fixBackgroundRepeat(findViewById(R.id.actionbar_main_layout));
        setId(R.id.actionbar);
    }

    public void setTitle(String title) {
        final TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        actionbarTitle.setText(title);
    }

    /**
     * After this call the home view can only be found by the new `id`, because its original id is
     * overwritten. Call `addHomeItem` before relying on `getHomeButton`.
     */
    public void addHomeItem(int resId, int id) {
        homeButton = (ImageView) findViewById(R.id.actionbar_home_icon);
        homeButton.setImageResource(resId);
        homeButton.setId(id);
        homeButton.setOnClickListener(this);
        requestLayout();
    }

    /**
     * Adds a search button and a clear button, then hides the clear button. Because `addItem`
     * skips ids that already exist, calling this again adds nothing new but hides the clear button
     * again.
     */
    public void addSearchView() {
        final RelativeLayout items = (RelativeLayout) findViewById(R.id.actionbar_items);
        addItem(R.drawable.ic_actionbar_search, R.id.actionbar_item_search);
        addItem(R.drawable.ic_actionbar_clear, R.id.actionbar_item_clear_search);
        items.findViewById(R.id.actionbar_item_clear_search).setVisibility(GONE);
    }

    /**
     * If there is no items container, buttons go directly into this layout. The first button gets
     * anchor -1, so it has no `RIGHT_OF` rule; each later button is anchored to the id of the
     * current last child.
     */
    public void addItem(int resId, int id) {
        RelativeLayout items = (RelativeLayout) findViewById(R.id.actionbar_items);
        if (items == null)
            items = this;
        if (findViewById(id) == null) {
            int childCount = items.getChildCount();
            items.addView(getItem(resId, id, childCount == 0 ? -1 : items.getChildAt(childCount - 1).getId()));
        }
    }

    /**
     * Hides every menu in the container and shows the menu only if it was not visible before, so
     * repeated calls alternate open and closed.
     */
    public void toggleDropDownMenu() {
        if (weakActivity.get() == null)
            return;
        boolean isNeedShow = true;
        final LinearLayout actionbar_drop_down_menu = (LinearLayout) findViewById(R.id.actionbar_drop_down_menu);
        // Visibility must be read before `closeAllDropDownMenus` runs, because that call hides the
        // menu and the check would then always see it as hidden. A missing menu counts as "do not
        // show", which also prevents a null dereference below.
        if (actionbar_drop_down_menu == null || actionbar_drop_down_menu.getVisibility() == View.VISIBLE)
            isNeedShow = false;
        closeAllDropDownMenus();
        if (isNeedShow) {
            actionbar_drop_down_menu.setVisibility(View.VISIBLE);
            // Raises the menu above its siblings in the container so it draws on top.
            actionbar_drop_down_menu.bringToFront();
        }
    }

    void closeAllDropDownMenus() {
        final RelativeLayout actionbar_drop_down_menu_container = (RelativeLayout) findViewById(R.id.actionbar_drop_down_menu_container);
        if (actionbar_drop_down_menu_container != null) {
            int childCount = actionbar_drop_down_menu_container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                try {
                    // Each child is hidden on its own, so a failure on one child is reported and
                    // the loop continues with the rest.
                    actionbar_drop_down_menu_container.getChildAt(i).setVisibility(GONE);
                } catch (Throwable e) {
                    Report.sendExceptionReport(e);
                }
            }
        }
    }

    /**
     * Requires a live activity, a non-negative `anchorId` and a non-null menu. Otherwise the call
     * does nothing.
     */
    public void addDropDownMenu(int anchorId, LinearLayout menu) {
        if (weakActivity.get() != null && anchorId >= 0 && menu != null) {
            try {
                // If the view with `anchorId` is not an `ImageButton`, the cast throws, and the
                // throwable is reported below.
                final ImageButton anchor = (ImageButton) findViewById(anchorId);
                final RelativeLayout actionbar_drop_down_menu_container = (RelativeLayout) findViewById(R.id.actionbar_drop_down_menu_container);
                if (anchor != null && actionbar_drop_down_menu_container != null) {
                    menu.setId(R.id.actionbar_drop_down_menu);
                    // Clearing the container first keeps at most one menu in it, so a new menu
                    // replaces the previous one.
                    actionbar_drop_down_menu_container.removeAllViews();
                    actionbar_drop_down_menu_container.addView(menu);
                    // This replaces the anchor's previous listener, so clicks on the anchor no
                    // longer reach the fragment through `onClick`.
                    anchor.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleDropDownMenu();
                        }
                    });
                    requestLayout();
                }
            } catch (Throwable e) {
                Report.sendExceptionReport(e);
            }
        }
    }

    /**
     * Adds a 1-pixel white separator before every view, including the first one, so the menu
     * starts with a separator line.
     */
    public static void addDropDownMenuItem(LinearLayout menu, View view) {
        if (menu != null && view != null) {
            final LinearLayout separator = new LinearLayout(App.getContext());
            separator.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
            separator.setBackgroundColor(0xFFFFFFFF);
            menu.addView(separator);
            menu.addView(view);
        }
    }

    public ImageView getHomeButton() {
        return homeButton;
    }
}
