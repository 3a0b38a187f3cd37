/*
 * Single-choice filter field: the value line shows the chosen name, and a tap opens a dialog
 * listing the filter's valid values. Picking one stores its id and name in the AdsFilter, closes
 * the dialog and broadcasts an intent named after the filter. validValues maps display names to
 * ids, so names are found by reverse lookup. The dialog is built once, and each opening rebuilds
 * its list adapter.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.adapters.ValidValuesMapAdapter;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.forms.ads.ValidValueView;

/**
 * Single-choice filter field backed by the filter's validValues list.
 */
public class SelectView extends MainFilterAdsView {

	private ValidValuesMapAdapter< LinkedHashMap<String, String> > adapter;

	public SelectView(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	protected void initView() {
		// The initial choice is the stored id, else the default id, else the first item when
		// selecting all is not allowed. For example, with a map of "Moscow" to "1" and stored id
		// "1", the name is "Moscow".
		if (filter.validValues != null && !filter.validValues.isEmpty()) {

			String newValueName = "";
			String newValueId = "";

			if (!StringUtils.isEmpty(filter.getChosenValue())) {
				newValueName = getKeyByValue(filter.validValues, filter.getChosenValue());
				newValueId = filter.getChosenValue();

			} else if (!StringUtils.isEmpty(filter.defaultValueId)) {
				newValueId = filter.defaultValueId;
				newValueName = getKeyByValue(filter.validValues, newValueId);

			} else if (!filter.canSelectAll) {
				Map.Entry<String, String> first = filter.validValues.entrySet().iterator().next();
				newValueName = first.getKey();
				newValueId = first.getValue();
			}
			filter.setChosenValue(newValueId, false);
			filter.chosenValueName = newValueName;
            // Broadcast is off here, so the start-up choice is not sent as an intent.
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

		// The clear button is always hidden here; the skip button is relabelled as the all-values
		// choice and kept only when the filter allows it.
		dialog.findViewById(R.id.select_field_clear_btn).setVisibility(View.GONE);
		dialog.findViewById(R.id.select_field_clear_btn_separator).setVisibility(View.GONE);
		TextView btn = (TextView) dialog.findViewById(R.id.select_field_skip_btn);
		btn.setText(R.string.all_text);
		if (filter.canSelectAll) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseAllValues();
					dialog.cancel();
				}
			});
		} else {
			btn.setVisibility(View.GONE);
			dialog.findViewById (R.id.dialog_select_default_button_separator).setVisibility(View.GONE);
		}

		initDialogItemsList();
	}

	/**
	 * Clears id and name, then broadcasts only an empty name extra, with no value extra.
	 */
	public void chooseAllValues() {
		filter.setChosenValue(null, true, true);
		filter.chosenValueName = null;
        valueView.setText( App.getContext().getString(R.string.all_text) );
        valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));

        /** send message to filter **/
        App.getContext().sendBroadcast(new Intent(filter.name)
                .putExtra(App.getContext().
                        getString(R.string.field_property_extra_name), "")
        );
	}
	private void initDialogItemsList() {
        ListView listView = (ListView) dialog.findViewById(R.id.items_list_in_dialog);
        adapter = new ValidValuesMapAdapter(filter.validValues);
        listView.setAdapter( adapter );

		// The ListView lives as long as the dialog, so the click listener is attached only once.
		// Because it reads the tapped row rather than the adapter, later adapters need no new
		// listener.
		if (listView.getOnItemClickListener() != null) {
			return;
		}

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rows are cast to ValidValueView; a null row or value is reported, and the
                    // dialog then stays open.
                    ValidValueView item = (ValidValueView) view;
                    String newValueId = item.getValue().toString();
                    String newValueName = item.getText();

						filter.setChosenValue(newValueId, true, true);
						filter.chosenValueName = newValueName;
						postValueChange(newValueName, newValueId, true);

						dialog.cancel();
					} catch ( NullPointerException e ) {
						Report.sendExceptionReport(e);
					}
				}
        });
    }

	/**
	 * Always updates the text and colour; the intent, carrying name and id extras, is sent only
	 * when broadcast is true.
	 */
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
		if (StringUtils.isEmpty(valueId)
				|| valueId.equals(filter.defaultValueId)) {
			valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));
		} else {
			valueView.setTextColor(resources.getColor(R.color.filter_value_text));
		}
	}

	/**
	 * Scans the map in its iteration order and returns the key of the first entry whose value
	 * matches. With duplicate ids the first key wins; a null or empty map, a null value or no
	 * match returns null.
	 */
	public static String getKeyByValue(Map<String, String> map, String value) {
		if (map != null && !map.isEmpty() && value != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (value.equals(entry.getValue())) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public void setActive(Boolean isActive) {
		setVisibility( isActive ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onClick( View v ) {
		// initDialog cancels a dialog that is showing and rebuilds the list before the dialog is
		// shown again.
		initDialog();
		dialog.show();
	}
}
