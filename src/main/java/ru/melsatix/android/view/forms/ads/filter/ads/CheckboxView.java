/*
 * Yes/no filter field shown as a checkbox in place of a value line and dialog. A stored "on"
 * restores the tick, and each change writes "on" or "off", with a yes/no display name, back to the
 * AdsFilter.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.view.View;
import android.widget.CompoundButton;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;

public class CheckboxView extends MainFilterAdsView {

	public CheckboxView(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	protected void initView() {
		valueView.setVisibility(View.INVISIBLE);
		arrowView.setVisibility(View.INVISIBLE);
		checkBoxView.setVisibility(View.VISIBLE);
		String chosenValue = filter.getChosenValue();
		// The box is ticked before the listener is attached, so restoring the state does not write
		// back to the filter.
		if (!StringUtils.isEmpty(chosenValue) && "on".equals(chosenValue)) {
			checkBoxView.setChecked(true);
		}
		checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filter.setChosenValue(isChecked ? "on" : "off", true, true);
				filter.chosenValueName = isChecked ? App.getContext().getString(R.string.yes_text) : App.getContext().getString(R.string.no_text);
			}
		});
	}

	@Override
	protected void initDialog() {
	}

	@Override
	public void onClick(View v) {
		// Tapping the row toggles the box, which fires the listener set in initView.
		checkBoxView.setChecked(!checkBoxView.isChecked());
	}
}
