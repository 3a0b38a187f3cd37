package ru.melsatix.android.view.actionbar;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;

/**
 * Base action bar that is a `RelativeLayout` of square icon buttons. All clicks are forwarded to a
 * weakly held fragment.
 */
abstract public class BaseActionBarLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Held weakly so the bar does not keep the activity reachable, which means `get()` can return
     * null. The activity is only stored; the view itself is built on the application context.
     */
    final WeakReference<Activity> weakActivity;
    private WeakReference<MainFragment> weakFragment;

    public BaseActionBarLayout(Activity activity) {
        super(App.getContext());
        weakActivity = new WeakReference<>(activity);
        // `init` runs from the superclass constructor before subclass field initializers have run.
        // Subclass `init` code must not depend on its own initialized fields.
        init();
    }

    public BaseActionBarLayout(Activity activity, AttributeSet attrs) {
        super(App.getContext(), attrs);
        weakActivity = new WeakReference<>(activity);
        init();
    }

    public BaseActionBarLayout(Activity activity, AttributeSet attrs, int defStyle) {
        super(App.getContext(), attrs, defStyle);
        weakActivity = new WeakReference<>(activity);
        init();
    }

    abstract void init();

    @Override
    public void onClick(View view) {
        // Clicks are dropped when no fragment has been set or the fragment has been collected.
        if (weakFragment != null && weakFragment.get() != null)
            weakFragment.get().onActionItemClick(view);
    }

    public void setFragment(MainFragment fragment) {
        weakFragment = new WeakReference<>(fragment);
    }

    public abstract void addItem(int resId, int id);

    /**
     * Builds a square button whose width and height both equal the `actionbar_height` dimension.
     * Its click listener is this bar, so it routes through `onClick`. An `anchor` of 0 or below
     * leaves the button at the layout's default position.
     */
    ImageView getItem(int resId, int id, int anchor) {
        ImageButton item = new ImageButton(App.getContext());
        int minWidth = App.getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(minWidth, minWidth);
        // place the new item to the right of the previous one, if any
        if (anchor > 0)
            params.addRule(RelativeLayout.RIGHT_OF, anchor);
        item.setLayoutParams(params);
        item.setBackgroundResource(R.drawable.image_button_background);
        item.setScaleType(ImageView.ScaleType.CENTER);
        item.setImageResource(resId);
        item.setId(id);
        item.setOnClickListener(this);
        return item;
    }
}
