/*
 * Shows a form field's allowed values as a vertical group of radio buttons, captioned by the
 * validValues keys. The mapped value of the checked button is written into field.value.
 */
package ru.melsatix.android.view.forms.simple;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.view.ViewShowHelper;

/**
 * Элемент формы на основе {@link RadioGroup}
 */
public class SimpleFormRadio extends RadioGroup {

    public SimpleFormRadio(final SimpleFormField field) {
        super(App.getContext());
        setTag(field.property);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, ViewShowHelper.IN_PADDING);
        setLayoutParams(lp);
        setOrientation(VERTICAL);
        int i = 0;
        for (final String validValueName : field.validValues.keySet()) {
            final RadioButton radioButton = new RadioButton(App.getContext());
            // Ids are the positions 0, 1, 2 and so on in key order. The group uses them to keep
            // only one button checked.
            radioButton.setId(i);
            radioButton.setText(validValueName);
            // A button starts checked when its mapped value equals the field's current value. With
            // no match, none starts checked.
            radioButton.setChecked(field.validValues.get(validValueName).equals(field.value));
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the newly checked button writes the value, and the button losing its
                    // check does not clear it.
                    if (isChecked) field.value = field.validValues.get(validValueName);
                }
            });
            addView(radioButton);
            ++i;
        }
    }
}
