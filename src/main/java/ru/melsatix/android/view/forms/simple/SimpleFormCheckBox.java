/*
 * Shows a boolean form field as a bold check box and keeps the field's value as the string "on" or
 * "off".
 */
package ru.melsatix.android.view.forms.simple;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.utils.StringUtils;

/**
 * Элемент формы на основе {@link CheckBox}
 */
public class SimpleFormCheckBox extends CheckBox {

    public SimpleFormCheckBox(final SimpleFormField field) {
        super(App.getContext());
        Resources resources = App.getContext().getResources();
        setText(field.name);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, resources.getInteger(R.integer.form_field_title_text_size));
        setMinHeight(resources.getDimensionPixelSize(R.dimen.min_height));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty value is written back as "off" so the field always carries a value to submit.
        // Otherwise the box is checked for "on" or for "true" in any letter case, as parsed by
        // Boolean.parseBoolean.
        if (StringUtils.isEmpty(field.value)) {field.value = "off";}
        else {setChecked("on".equals(field.value) || Boolean.parseBoolean(field.value));}
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            // Each toggle overwrites the field value, so "true" from the server becomes "on" after
            // any change.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {field.value = isChecked ? "on" : "off";}
        });
    }
}
