/*
 * Same input field as InputTextView, except that it returns the vertical create-ad field layout to
 * the base view.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.content.SharedPreferences;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;

public class InputVerticalTextView extends InputTextView {
	public InputVerticalTextView(MainActivity activity, CreateAdFormField properties,
								 SharedPreferences prefs) {
		super(activity, properties, prefs);
	}

	@Override
	protected int getFieldLayoutResourceId() {
		return R.layout.view_ads_create_field_v;
	}
}
