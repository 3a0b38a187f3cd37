/*
 * Fills the inflated field row with a title and an HTML-rendered value, both supplied by the
 * subclass.
 */
package ru.melsatix.android.view.content.notepad;

import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.model.ads.Ad;

@SuppressWarnings("unused")
public abstract class AdTextLabelLayout extends AdMarkLayout {

    public AdTextLabelLayout() {
    }

    public AdTextLabelLayout(AttributeSet attrs) {
        super(attrs);
    }

    public AdTextLabelLayout(AttributeSet attrs, int defStyle) {
        super(attrs, defStyle);
    }

    @Override
    void initView(Ad ad) {
        // The super call must run first, because it inflates the row and assigns the valueView
        // used below.
        super.initView(ad);

        TextView titleView = (TextView) findViewById(R.id.filter_field_title);
        titleView.setText(getTitleResId());

        valueView.setText(Html.fromHtml(getValue()));
        valueView.setTextColor(getValueTextColor());
    }

    abstract int getTitleResId();

    abstract String getValue();

    abstract int getValueTextColor();

}
