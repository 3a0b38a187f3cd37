/*
 * Base for tappable ad fields: it inflates a shared field layout, limits the value's width and
 * registers itself as the click listener, leaving onClick to subclasses. Callers go through the
 * public initView, which stores the activity weakly before building the row.
 */
package ru.melsatix.android.view.content.notepad;

import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.ads.Ad;

@SuppressWarnings("unused")
public abstract class AdMarkLayout extends RelativeLayout implements View.OnClickListener {

    WeakReference<MainActivity> weakActivity;
    Ad ad;
    TextView valueView;

    AdMarkLayout() {
        super(App.getContext());
    }

    AdMarkLayout(AttributeSet attrs) {
        super(App.getContext(), attrs);
    }

    AdMarkLayout(AttributeSet attrs, int defStyle) {
        super(App.getContext(), attrs, defStyle);
    }

    public final void initView(Ad ad, MainActivity activity) {
        weakActivity = new WeakReference<>(activity);
        initView(ad);
    }

    void initView(Ad ad) {
        // A null ad becomes an empty Ad so subclasses can read its fields. Old children are
        // removed so that repeated calls rebuild the row instead of stacking copies.
        this.ad = ad == null ? new Ad() : ad;
        this.removeAllViews();

        View.inflate(App.getContext(), R.layout.view_ads_filter_field, this);
        valueView = (TextView) findViewById(R.id.filter_field_value);

        DisplayMetrics dm = ActivityShowHelper.getMetrics();
        // The value width is capped at 60% of the screen width; a 1080 px wide screen gives 648
        // px.
        valueView.setMaxWidth((int) (dm.widthPixels * 0.6));

        setOnClickListener(this);
    }

}
