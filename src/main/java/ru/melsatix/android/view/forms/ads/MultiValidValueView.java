/*
 * Shows one row of a multi-choice list that pairs an arbitrary value with a label and a checkbox.
 * Tapping anywhere on the row flips the box. Every change of the check state, including one made
 * through setChecked, is passed to the listener along with the row's value.
 */
package ru.melsatix.android.view.forms.ads;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class MultiValidValueView extends LinearLayout
{
    private Object value;
    private String text;
    private CheckBox checkBox;
    private TextView textView;
    private OnValueClickListener listener;

    public MultiValidValueView(Object value, String text, boolean checked)
    {
        super(App.getContext());
        this.value = value;
        this.text = text;
        inflate(App.getContext(), R.layout.view_check_list_item, this);
        checkBox = (CheckBox) findViewById(R.id.check_list_item_checkbox);
        // The initial state is set before the change listener is attached, so construction does
        // not notify the listener, which is still null at this point.
        checkBox.setChecked(checked);
        textView = (TextView) findViewById(R.id.check_list_item_textview);
        textView.setText(text);
        setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles through the checkbox so a tap on the row reaches the change listener
                    // the same way a tap on the box does.
                    checkBox.setChecked(!isChecked());
                }
            });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // There is no null check here, so setOnValueClickListener must be called
                    // before any state change after construction.
                    listener.onValueClick(isChecked, getValue());
                }
            });
    }

    public void setChecked(boolean checked)
    {
        checkBox.setChecked(checked);
    }

    public boolean isChecked()
    {
        return checkBox.isChecked();
    }

    public void setOnValueClickListener(OnValueClickListener listener)
    {
        this.listener = listener;
    }

    public interface OnValueClickListener
    {
        void onValueClick(boolean isChecked, Object value);
    }

    public String getText()
    {
        return text;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Replaces only the stored value; the displayed label stays unchanged.
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    public void setText(String text)
    {
        this.text = text;
        textView.setText(text);
    }
}
