/*
 * Base for create-ad form fields. The constructor loads saved values when both are empty, sets the
 * title and first hint, then calls initView, chooseValueTextColor and initDialog in that order, so
 * these subclass hooks run before subclass constructor bodies and field initializers.
 * postValueChange is the shared commit path: it notifies listeners, shows the value with its unit,
 * saves both property values to the shared_create_ad_fields preferences and broadcasts.
 * setNextField chains fields, and showNext closes this dialog and opens the next one by clicking
 * it.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.forms.BaseFormFieldView;
import ru.melsatix.android.view.forms.ads.BaseCreateAndFilterFormFieldView;

/**
 * Основной класс для создания полей создания объявления
 */
public abstract class MainCreateAdView extends BaseCreateAndFilterFormFieldView implements ViewField {
	/**
	 * Held weakly, so get() may return null once the activity is gone; initDialog checks for this.
	 */
	final WeakReference<MainActivity> weakActivity;
	public final CreateAdFormField properties;
	public final SharedPreferences preferences;
	// для перехода на следующий по списку заполнения поле
	private MainCreateAdView nextField;

	MainCreateAdView(MainActivity activity, CreateAdFormField item, SharedPreferences preferences) {
		super(ActivityShowHelper.getContentWidth());
		this.preferences = preferences;
		weakActivity = new WeakReference<>(activity);
		properties = item;
		CreateAdFormField field = item;
		if (item != null) {
			// Preferences are read only when both value and anotherValue are empty, so a field
			// that arrives with data keeps it.
			if (StringUtils.isEmpty(field.value) && StringUtils.isEmpty(field.anotherValue) && preferences != null) {
				field.value = preferences.getString(field.property, "");
				field.anotherValue = preferences.getString(field.anotherProperty, "");
			}
			setTag(field.property);
			titleView.setText(Html.fromHtml(field.getNameWithStar()));
			if (field.hints != null && field.hints.length > 0) {
				commentView.setText(field.getFirstHint());
				commentView.setVisibility(View.VISIBLE);
			}
		}
		// Cleared before initView, which sets the displayed value.
		valueView.setText("");
		this.initView();
		this.chooseValueTextColor();
		this.initDialog();
	}

	public String toUrlParameter() {
		if (properties != null) {
			return properties.toUrlParameter();
		} else {
			return "";
		}
	}

	public ArrayList<JSONObject> valueToJSON() {
		if (properties != null) {
			return properties.toShortJSON();
		} else {
			return new ArrayList<>(0);
		}
	}

	public void postValueChange(String value) {
		// Listeners receive the field itself, not the display string.
		if (valueChangeListeners != null && valueChangeListeners.size() > 0) {
			for (BaseListener listener : valueChangeListeners) {
				listener.execute(properties);
			}
		}
		// Here value is a JSON array string, and its non-empty entries are joined by newlines,
		// each with the unit. For example, ["2","","3"] with unit " m" shows "2 m" and "3 m".
		// Free text from the "other" dialog is no JSON array, and shows as it is, with the unit.
		if (properties.multiple) { // несколько значений для свойства
			if (StringUtils.isNotEmpty(value)) {
				try {
					JSONArray array = new JSONArray(value);
					StringBuilder valuesBuilder = new StringBuilder();
					for (int i = 0; i < array.length(); i++) {
						if (StringUtils.isNotEmpty(array.getString(i))) {
							if (valuesBuilder.length() > 0) {
								valuesBuilder.append("\n");
							}
							valuesBuilder.append(array.getString(i)).append(properties.measureUnit);
						}
					}
					valueView.setText(valuesBuilder);
				} catch (JSONException e) {
					valueView.setText(value + properties.measureUnit);
				}
			}
		} else { // одно значение
			// A single value gets the unit only when it is not empty.
			valueView.setText(value + (StringUtils.isNotEmpty(value) ? properties.measureUnit : ""));
		}
		// Saves the raw properties values, not the display string; commit writes synchronously.
		SharedPreferences.Editor mapEditor = App.getContext()
				.getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE).edit();
		mapEditor.putString(properties.property, properties.value);
		mapEditor.putString(properties.anotherProperty, properties.anotherValue);
		mapEditor.commit();
		this.chooseValueTextColor();
		this.setBackgroundResource(R.drawable.white_button_background);
		// The broadcast action is the property name, and the extra carries anotherValue when it is
		// set, otherwise value.
		App.getContext().sendBroadcast(
				new Intent(properties.property)
						.putExtra(App.getContext().getString(R.string.field_property_extra_name),
								StringUtils.isEmpty(properties.anotherValue) ? properties.value : properties.anotherValue)
		);
	}

	void chooseValueTextColor() {
		valueView.setTextColor(resources.getColor(isDefaultValue() ? R.color.filter_value_default_text : R.color.filter_value_text));
	}

	protected Spanned getDialogTitle() {
		StringBuilder title = new StringBuilder(properties.getNameWithStar());
		if (StringUtils.isNotEmpty(properties.measureUnit)) {
			title.append(" (");
			title.append(properties.measureUnit.trim());
			title.append(")");
		}
		return Html.fromHtml(title.toString());
	}

	protected abstract boolean isDefaultValue();

	public void setActive(Boolean isActive) {
		// Hiding a field while its dialog is open moves on to the next field.
		if (!isActive && dialog != null && dialog.isShowing()) {
			showNext();
		}
		setVisibility(isActive ? View.VISIBLE : View.GONE);
	}

	void showNext() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.cancel();
			} catch (IllegalArgumentException ex) {
				Report.sendExceptionReport(ex);
			}
		}
		if (nextField != null) {
			// The next field opens through its click handler; for InputTextView that handler
			// prepares and shows its dialog.
			nextField.performClick();
		}
	}

	public void setNextField(MainCreateAdView nextField) {
		this.nextField = nextField;
		try { // затычка; иногда нет dialog
			TextView okButton = dialog.findViewById(R.id.bordered_button);
			okButton.setText(nextField == null ? R.string.apply_button_text : R.string.apply_and_next_button_text);
		} catch (NullPointerException ignore) {
		} catch (Throwable th) {
			Report.sendExceptionReport(th);
		}
	}

	MainCreateAdView getNextField() {
		return nextField;
	}

	public void rebuildDialog() {
		// Remembers whether the dialog was showing, so it is shown again after initDialog.
		boolean wasShowing = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			wasShowing = true;
		}
		this.initDialog();
		if (dialog != null && wasShowing) {
			dialog.show();
		}
	}

	@Override
	public String toString() {
		return "MainCreateAdView{" + "properties=" + properties + '}';
	}

	public static void checkAndHide(final View view, final String emailNotice, final String email) {
		if (view == null) return;
		// The comparison ignores case, and an empty value on either side hides the view.
		if (StringUtils.isNotEmpty(emailNotice) && StringUtils.isNotEmpty(email)
				&& emailNotice.toUpperCase().equals(email.toUpperCase())) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public CreateAdFormField getField() {
		return properties;
	}

	@Override
	protected int getFieldLayoutResourceId() {
		return R.layout.view_ads_create_field;
	}

	@Override
	public BaseFormFieldView getView() {
		return this;
	}
}
