/*
 * Range filter field for numbers; it keeps the base text boxes unchanged and supplies only the
 * from and to hint strings.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.utils.AdsFilter;

public class InputNumberView extends BaseFromToValueFilter {
	public InputNumberView(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	String getFromHint() {
		return App.getContext().getString(R.string.filter_value_from_number_hint);
	}

	@Override
	String getToHint() {
		return App.getContext().getString(R.string.filter_value_to_number_hint);
	}
}
