/*
 * Acts as a select field that always holds a choice. It marks itself active at start and stores
 * the first valid value when none is set. It hides the dialog's clear controls, and it treats the
 * first entry of validValues as the default for text colour and the default check.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.content.SharedPreferences;
import android.view.View;

import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.utils.StringUtils;

public class RadioGroupView extends SelectView {

	public RadioGroupView(MainActivity activity, CreateAdFormField properties, SharedPreferences prefs) {
		super(activity, properties, prefs);
	}

	@Override
	protected void initView() {
		// Activates unconditionally, whereas SelectView activates only when a value exists.
		setActive(true);
		if (properties.validValues == null || properties.validValues.isEmpty()) {
			return;
		}

		// The iteration order of validValues decides the fallback: an empty value takes the first
		// entry's value and shows its key. Otherwise the key of the matching value is shown, and
		// if nothing matches the display is left unchanged.
		for (Map.Entry<String, String> validValue : properties.validValues.entrySet()) {
			if (StringUtils.isEmpty(properties.value)) {
				properties.value = validValue.getValue();
				postValueChange(validValue.getKey());
				break;
			}
			if (properties.value.equals(validValue.getValue())) {
				postValueChange(validValue.getKey());
				break;
			}
		}
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		// Hiding the clear button and its separator keeps the field from being emptied through the
		// dialog.
		dialog.findViewById(R.id.select_field_clear_btn).setVisibility(View.GONE);
		dialog.findViewById(R.id.select_field_clear_btn_separator).setVisibility(View.GONE);

	}

	@Override
	void chooseValueTextColor() {
		if (properties.validValues == null || properties.validValues.isEmpty()) {
			return;
		}
		// The first map value counts as the default, so it is drawn in the default text colour.
		if (!StringUtils.isEmpty(properties.value) && properties.value.equals(properties.validValues.values().iterator().next())) {
			valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));
		} else {
			valueView.setTextColor(resources.getColor(R.color.filter_value_text));
		}
	}

	@Override
	public boolean isDefaultValue() {
		return StringUtils.isEmpty(properties.value) || properties.value.equals(properties.validValues.values().iterator().next());
	}
}
