/*
 * Builds a horizontal two-choice selector for a form field, with the two choices taken from the
 * field's validValues map. The constructor inflates a layout holding two button containers. It
 * then gives each container a map key as its title and a click listener. The listener calls
 * changeCurrentButton. That method writes the chosen key's mapped value into field.value and
 * recolors both buttons, so the field object holds the current selection.
 */
package ru.melsatix.android.view.forms.simple;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SimpleFormField;

@SuppressWarnings("ConstantConditions")
public class SimpleFormTwoButtons extends LinearLayout {

    private final SimpleFormField field;
    private LinearLayout[] buttons;

    public SimpleFormTwoButtons(final SimpleFormField field) {
        super(App.getContext());
        this.field = field;
        // The property name is set as the view tag, so a parent form can find this view by its
        // field.
        setTag(field.property);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(layoutParams);

        inflate(App.getContext(), R.layout.view_filter_two_buttons, this);

        try {
            buttons = new LinearLayout[]{
                    (LinearLayout) findViewById(R.id.view_two_button_filter_1),
                    (LinearLayout) findViewById(R.id.view_two_button_filter_2),
            };

            // check values
            if (field.validValues == null) return;
            if (field.validValues.isEmpty()) return;
            // Maps with more than two entries, empty maps and missing containers leave the buttons
            // untitled and without listeners. With one entry, only the first button is configured.
            if (field.validValues.size() > 2) return;
            if (buttons[0] == null) return;
            if (buttons[1] == null) return;

        } catch (NullPointerException e) {
            // Any NullPointerException while collecting the views or checking the values has the
            // same effect: the view is shown unconfigured.
            return;
        }

        int i = 0;
        for (Map.Entry<String, String> validValue : field.validValues.entrySet()) {
            getButtonTitleView(i).setText(validValue.getKey());
            // Any button whose mapped value equals field.value is highlighted as the initial
            // selection, in the map's iteration order.
            if (field.value != null && field.value.equals(validValue.getValue())) {
                changeCurrentButton(i);
            }

            //noinspection Convert2Lambda
            final int finalI = i;
            buttons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCurrentButton(finalI);
                }
            });

            i++;
        }
    }

    /**
     * Out-of-range indices and an uninitialised buttons array are ignored, so the selection stays
     * unchanged.
     */
    void changeCurrentButton(int index) {
        if (buttons == null) return;
        if (index < 0) return;
        if (index >= buttons.length) return;

        for (int i = 0; i < buttons.length; i++) {
            TextView buttonTitle = getButtonTitleView(i);
            View buttonIndicator = getButtonIndicatorView(i);

            if (index == i) {
                // The title text is used as the lookup key, so it must still equal the map key set
                // in the constructor.
                String valueKey = buttonTitle.getText().toString();
                field.value = field.validValues.get(valueKey);

                buttonTitle.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_text));
                buttonIndicator.setBackgroundColor(App.getContext().getResources().getColor(R.color.filter_value_text));
            } else {
                buttonTitle.setTextColor(getContext().getResources().getColor(R.color.filter_value_default_text));
                buttonIndicator.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Each button's subviews are found by their "title" and "indicator" tags. These helpers return
     * null for an invalid index.
     */
    private TextView getButtonTitleView(int button) {
        if (buttons == null) return null;
        if (button < 0) return null;
        if (button >= buttons.length) return null;

        return (TextView) buttons[button].findViewWithTag("title");
    }

    @SuppressWarnings("SameParameterValue")
    private View getButtonIndicatorView(int button) {
        if (buttons == null) return null;
        if (button < 0) return null;
        if (button >= buttons.length) return null;

        return buttons[button].findViewWithTag("indicator");
    }

}
