/*
 * Price field built on InputTextView, with a checkbox for a free price. The checkbox fills the
 * input with savedAutoValue, which initView sets to zero, and a posted zero is shown as the
 * free-price text. initDialog reuses the base dialog's checkbox row and then restores its state
 * from properties.value.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.utils.StringUtils;

/**
 * Поле ввода цены.
 */
public class PriceView extends InputTextView {
    public PriceView(MainActivity activity, CreateAdFormField properties,
                     SharedPreferences prefs) {
        super(activity, properties, prefs);
    }

    @Override
    protected void initView() {
        // Replaces the base initView, so nothing is shown here; initDialog fills valueView when a
        // value exists. This runs before initDialog, so the zero is ready for the checkbox
        // listener.
        this.savedAutoValue = "0";
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        // свой CheckBox для "бесплатно"
        LinearLayout layout = dialog.findViewById(R.id.input_field_checkbox_layout);
        layout.setVisibility(View.VISIBLE);
        final CheckBox freeCheckBox = layout.findViewById(R.id.input_field_checkbox);
        freeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inputView.setText(savedAutoValue);
                    inputView.setEnabled(false);
                } else {
                    inputView.setEnabled(true);
                    inputView.setText("");
                }
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeCheckBox.setChecked(!freeCheckBox.isChecked());
            }
        });
        ((TextView) layout.findViewById(R.id.input_field_checkbox_title)).setText(R.string.free_price_text);
        // заполнение
        if (!StringUtils.isEmpty(properties.value)) {
            // "0" means free: the checkbox is checked, which disables the input, and the free text
            // is shown. Any other value is shown as typed and stays editable.
            if ("0".equals(properties.value)) {
                freeCheckBox.setChecked(true);
                valueView.setText(R.string.free_price_text);
                inputView.setText("0");
            } else {
                freeCheckBox.setChecked(false);
                valueView.setText(properties.value);
                inputView.setText(properties.value);
            }
        }
    }

    @Override
    public void postValueChange(String value) {
        // Turns a price of "0" into the free-price label before the base display and saving. For
        // example, applying the text "0" shows the label, while properties.value stays "0".
        super.postValueChange("0".equals(value) ? App.getContext().getString(R.string.free_price_text) : value);
    }
}
