/*
 * Multi-choice variant of SelectView: the dialog lists the valid values with checkboxes. Apply
 * stores all checked ids and names as comma-separated strings, and an optional all button clears
 * the choice. Reopening cancels a dialog that is showing and rebuilds the list, so its checks
 * follow the current chosen names.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.adapters.MultiValidValuesMapAdapter;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;

public class MultiSelectView extends SelectView {
	private MultiValidValuesMapAdapter<LinkedHashMap<String, String>> adapter;

	public MultiSelectView(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	protected void initView() {
		// The initial choice is the stored ids and names, else the default id with its name, else
		// the first list item when selecting all is not allowed.
		if (filter.validValues != null && !filter.validValues.isEmpty()) {

			String newValueId = "";
			String newValueName = "";

			if (!StringUtils.isEmpty(filter.getChosenValue())) {
				newValueName = filter.getChosenValueName();
				newValueId = filter.getChosenValue();

			} else if (!StringUtils.isEmpty(filter.defaultValueId)) {
				newValueId = filter.defaultValueId;
				newValueName = getKeyByValue(filter.validValues, newValueId);

			} else if (!filter.canSelectAll) {
				Map.Entry<String, String> first = filter.validValues.entrySet().iterator().next();
				newValueName = first.getKey();
				newValueId = first.getValue();
			}

			filter.setChosenValue(newValueId, newValueName, false, false);

			// With broadcast off, only the value line's text and colour change.
			postValueChange(newValueName, newValueId, false);

		}
		if (StringUtils.isEmpty(filter.chosenValueName)) {
			valueView.setText(App.getContext().getString(R.string.all_text));
		} else {
			valueView.setText(filter.chosenValueName);
		}
	}

	@Override
	protected void initDialog() {
		if ( weakActivity.get() == null ) { return; }

		if ( dialog != null ) {
			if ( dialog.isShowing()     ) { dialog.cancel();}

			initDialogItemsList();
			return;
		}

		dialog = new Dialog(weakActivity.get());
		dialog.requestWindowFeature( Window.FEATURE_CONTEXT_MENU );
		dialog.setContentView( R.layout.dialog_select_item ) ;
		dialog.setTitle( filter.text );

		TextView btn = (TextView) dialog.findViewById(R.id.select_field_clear_btn);
		btn.setText(R.string.all_text);
		// The all button appears only when the filter allows selecting all; otherwise it and its
		// separator are hidden.
		if (filter.canSelectAll) {
			btn.setOnClickListener(v -> {
				chooseAllValues();
				dialog.cancel();
			});
		} else {
			btn.setVisibility(View.GONE);
			dialog.findViewById (R.id.dialog_select_default_button_separator).setVisibility(View.GONE);
		}

		btn = (TextView) dialog.findViewById(R.id.select_field_skip_btn);
		btn.setText(R.string.apply_button_text);
		btn.setOnClickListener(v -> {
			chooseValues();
			dialog.cancel();
		});

		initDialogItemsList();
	}

	private void initDialogItemsList() {
		ListView listView = (ListView) dialog.findViewById(R.id.items_list_in_dialog);

		// names of the currently chosen values, used to pre-check the list items
		LinkedHashSet<String> checkedValues = new LinkedHashSet<>();
		if (StringUtils.isNotEmpty(filter.getChosenValueName())) {
			try {
				// Chosen names "Red, Blue" split into "Red" and "Blue" after trimming, which
				// matches the ", " used when chooseValues joins them.
				String[] ids = filter.getChosenValueName().split(",");
				for (String id : ids) {
					checkedValues.add(id.trim());
				}
			} catch (Exception ignored) {}
		}

		// A fresh adapter on each opening drops any checks that were never applied.
		adapter = new MultiValidValuesMapAdapter(filter.validValues, checkedValues);
		listView.setAdapter( adapter );
	}

	@Override
	public void postValueChange(String valueName, String valueId, boolean broadcast) {
		valueView.setText(valueName);

		chooseValueTextColor();

		/** send message to filter **/
		if ( broadcast ) {
			App.getContext().sendBroadcast(new Intent(filter.name)
					.putExtra(App.getContext().
							getString(R.string.field_property_extra_name), valueName)
					.putExtra(App.getContext().
							getString(R.string.field_property_value_extra_name), valueId)
			);
		}
	}

	private void chooseValueTextColor() {
		String valueId = filter.getChosenValue();
		// The default colour is used when nothing is chosen or the default id is chosen; any other
		// id uses the value colour.
		if (StringUtils.isEmpty(valueId)
				|| valueId.equals(filter.defaultValueId)) {
			valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));
		} else {
			valueView.setTextColor(resources.getColor(R.color.filter_value_text));
		}
	}

	@Override
	public void setActive(Boolean isActive) {
		setVisibility( isActive ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onClick( View v ) {
		initDialog();
		dialog.show();
	}

	private void chooseValues() {
		// An empty list counts as choosing all values.
		if (adapter.isEmpty()) {
			chooseAllValues();
			return;
		}

		// Checked ids "1" and "3" become "1, 3", and the names are joined the same way.
		String value = TextUtils.join(", ", adapter.checked);
		String name = TextUtils.join(", ", adapter.checkedNames);
		if (TextUtils.isEmpty(value)) {
			chooseAllValues();
			return;
		}
		filter.setChosenValue(value, name, true, true);
		postValueChange(name, value, true);
	}

	/**
	 * Clears ids and names; the broadcast carries only an empty name extra and no value extra.
	 */
	@Override
	public void chooseAllValues() {
		filter.setChosenValue(null, null, true, true);
		valueView.setText( App.getContext().getString(R.string.all_text) );
		valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));

		/** send message to filter **/
		App.getContext().sendBroadcast(new Intent(filter.name)
				.putExtra(App.getContext().
						getString(R.string.field_property_extra_name), "")
		);
	}

}
