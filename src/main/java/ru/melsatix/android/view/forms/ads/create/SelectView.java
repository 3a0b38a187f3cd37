/*
 * Shows a form field's current choice and, on click, opens a dialog listing
 * properties.validValues. Picking an item stores its value, displays its text and moves on with
 * showNext. Picking the item whose text equals anotherName opens a second dialog that takes free
 * text into anotherValue instead. The select dialog is built once and reused: later initDialog
 * calls only cancel it and rebind the list. The item handlers keep value and anotherValue
 * exclusive, each clearing the other.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.adapters.ValidValuesMapAdapter;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.forms.ads.ValidValueView;

@SuppressWarnings("FieldCanBeLocal")
public class SelectView extends MainCreateAdView {

	/**
	 * isDefaultValue treats a value equal to this name the same as an empty value.
	 */
	private static final String DEFAULT_REGION_NAME = "Воронежская обл.";

	public SelectView(MainActivity activity, CreateAdFormField properties, SharedPreferences prefs) {
		super(activity, properties, prefs);
	}

	@Override
	protected void initView() {
		// properties.value holds a map value while the display shows its key, so getKeyByValue
		// maps it back; without valid values the raw value is shown.
		if (!StringUtils.isEmpty(properties.value)) {
			setActive(true);
			if (properties.validValues != null && !properties.validValues.isEmpty()) {
				postValueChange(getKeyByValue(properties.validValues, properties.value));
			} else {
				postValueChange(properties.value);
			}
		}

		// anotherValue is posted after value, so when both are set the free text is the later
		// change.
		if (!StringUtils.isEmpty(properties.anotherValue)) {
			setActive(true);
			postValueChange(properties.anotherValue);
		}
	}

	@Override
	protected void initDialog() {
		// No dialog is built once the weakly held activity is gone.
		if (weakActivity.get() == null) return;

		// Reuse path: a dialog already built is cancelled if showing, and only its adapter is
		// refreshed.
		if (dialog != null) {
			if (dialog .isShowing()) {
				try {
					dialog.cancel();
				} catch (IllegalArgumentException ignored) {
				}
			}
			initDialogItemsList();
			return;
		}

		//noinspection ConstantConditions
		dialog = new Dialog(weakActivity.get());
		dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		dialog.setContentView(R.layout.dialog_select_item);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setTitle(getDialogTitle());
		TextView comment = (TextView) dialog.findViewById(R.id.select_field_comment);
		comment.setText(properties.getHintsString());
		// The dialog's hint line copies the visibility of the field's own comment view.
		comment.setVisibility(commentView.getVisibility());
		dialog.findViewById(R.id.select_field_clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFieldClearBtn();
			}
		});

		dialog.findViewById(R.id.select_field_skip_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFieldSkipBtn();
			}
		});

		initDialogItemsList();
	}

	protected void selectFieldClearBtn() {
		clearValue();
	}
	/**
	 * Requires the dialog to have been created by initDialog first.
	 */
	protected void setSkipBtnText(int text) {
		((TextView) dialog.findViewById(R.id.select_field_skip_btn)).setText(text);
	}

	protected void selectFieldSkipBtn() {
		showNext();
	}

	/**
	 * Empties both value fields and the display, then broadcasts an Intent whose action is
	 * properties.property with an empty string under the field-property extra. A showing dialog is
	 * cancelled, and failures are reported rather than thrown.
	 */
	public void clearValue() {
		properties.value = null;
		properties.anotherValue = null;
		valueView.setText("");
		App.getContext().sendBroadcast(
				new Intent(properties.property)
						.putExtra(App.getContext().getString(R.string.field_property_extra_name), "")
		);
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.cancel();
			} catch (Throwable throwable) {
				Report.sendExceptionReport(throwable);
			}
		}
	}

	protected void initDialogItemsList() {
		ListView listView = (ListView) dialog.findViewById(R.id.items_list_in_dialog);
		listView.setAdapter(getAdapter());

		// The reused dialog keeps its ListView, so the click listener is attached once and later
		// calls only swap the adapter.
		if (listView.getOnItemClickListener() != null) return;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					adapterItemClickListener(parent, view, position, id);
				} catch (NullPointerException e) {
					// A null pointer raised while handling a pick is reported instead of crashing
					// the click.
					Report.sendExceptionReport(e);
				}
			}
		});
	}

	protected ValidValuesMapAdapter<LinkedHashMap<String, String>> getAdapter() {
		return new ValidValuesMapAdapter<LinkedHashMap<String, String>>(properties.validValues);
	}

	protected void adapterItemClickListener(AdapterView<?> parent, final View view, int position, long id) {
		// Rows produced by ValidValuesMapAdapter are expected to be ValidValueView instances.
		final ValidValueView item = (ValidValueView) view;
		if (properties.anotherName != null && properties.anotherName.equals(item.getText())) {
			// Обработка с помощью диалога
			final Dialog otherDialog = new Dialog(weakActivity.get());
			otherDialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
			otherDialog.setTitle(properties.name);
			otherDialog.setContentView(R.layout.layout_other_property);
			final EditText text = (EditText) otherDialog.findViewById(R.id.other_property_text);
			// Minimum width is 90% of the screen height, e.g. 1920 px gives 1728 px.
			text.setMinWidth((int) (ActivityShowHelper.getMetrics().heightPixels * 0.9));

			if (!StringUtils.isEmpty(properties.anotherValue)) {
				text.setText(properties.anotherValue);
			}

			// Confirm clears value, stores the typed text (possibly empty) as anotherValue, shows
			// it and advances to the next field.
			otherDialog.findViewById(R.id.send_form_and_cancel_send_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					properties.value = null;
					properties.anotherValue = text.getText().toString();
					postValueChange(properties.anotherValue);
					otherDialog.cancel();
					showNext();
				}
			});
			// Cancel clears both values and reopens the select dialog through initDialog's reuse
			// path.
			otherDialog.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					properties.anotherValue = null;
					properties.value = null;
					valueView.setText("");
					otherDialog.cancel();
					initDialog();
					dialog.show();
				}
			});
			// The list dialog is closed before the free-text dialog appears.
			dialog.cancel();
			otherDialog.show();
		} else {
			// Stores the item's value but displays its text, matching how initView maps value back
			// to key.
			properties.value = item.getValue().toString();
			properties.anotherValue = null;
			postValueChange(item.getText());
			try {
				dialog.cancel();
			} catch (IllegalArgumentException ignored) {
			}
			showNext();
		}
	}

	/**
	 * Returns the first key whose value equals the given value, or null for a null or empty map or
	 * null value. When nothing matches it returns the value itself. E.g. {"a"→"1"} with "1" gives
	 * "a", and with "2" gives "2".
	 */
	private static String getKeyByValue(Map<String, String> map, String value) {
		if (map == null || map.isEmpty() || value == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return value;
	}

	@Override
	public boolean isDefaultValue() {
		// The field is default only with no free text and with a value that is empty or equals the
		// region constant.
		return StringUtils.isEmpty(properties.anotherValue) &&
				(StringUtils.isEmpty(properties.value) || DEFAULT_REGION_NAME.equals(properties.value));
	}

	@Override
	public void onClick(View view) {
		initDialog();
		dialog.show();
	}
}
