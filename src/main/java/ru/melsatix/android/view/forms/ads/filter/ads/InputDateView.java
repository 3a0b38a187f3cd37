/*
 * Range filter field whose two boxes accept at most four digits each, labelled with the date hint
 * strings.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.text.InputFilter;
import android.text.InputType;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.utils.AdsFilter;

public class InputDateView extends BaseFromToValueFilter {
	public InputDateView(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	protected void initDialog() {
		// The base call may return early on reuse, but the boxes are always assigned by then, so
		// the length filter and numeric input type are reapplied on every call.
		super.initDialog();
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(4);
		fromEditText.setFilters(FilterArray);
		toEditText.setFilters(FilterArray);
		fromEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		toEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	String getFromHint() {
		return App.getContext().getString(R.string.filter_value_from_date_hint );
	}

	@Override
	String getToHint() {
		return App.getContext().getString(R.string.filter_value_to_date_hint );
	}
}
