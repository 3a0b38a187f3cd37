/*
 * Shows a single selectable option as a centred text row for a list, keeping the option's value
 * next to its label. Its size, padding and text size come from app resources.
 */
package ru.melsatix.android.view.forms.ads;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.view.ViewShowHelper;

public class ValidValueView extends TextView
{
    private final Object value;
    private final String text;

    public ValidValueView(Object value, String text)
    {
        super(App.getContext());
        this.value = value;
        this.text = text;
        // Uses AbsListView layout params so the view can be returned directly as a list item.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setText(text);
        // The size is stored as an integer resource and applied in sp units.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
        setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
        setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
        setGravity(Gravity.CENTER);
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Returns the String given at construction rather than the displayed CharSequence, so a later
     * setText on the view does not change it.
     */
    @Override
    public String getText()
    {
        return text;
    }
}
