/*
 * Renders a form field as a two-option toggle, pairing validValues entries with the two button
 * containers in iteration order and using each key as a title. Selecting a button stores that
 * entry's value and highlights its title and indicator while dimming the other. It then broadcasts
 * the value and passes the field to every value-change listener. The button at
 * disabledItemPosition can never be selected. The field is also exposed through ViewField and
 * serialized for URLs and JSON.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.view.forms.BaseFormFieldView;

public class TwoButtonsView extends BaseFormFieldView implements ViewField {


    /**
     * May be null, in which case nothing is inflated and the serializers return empty results.
     */
    public final CreateAdFormField properties;

	private LinearLayout[] buttons;


	public TwoButtonsView(CreateAdFormField properties)
	{
		super(ViewGroup.LayoutParams.MATCH_PARENT);
		this.properties = properties;
		if(properties == null)
			return;

		setTag(properties.name);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		inflate(App.getContext(), R.layout.view_filter_two_buttons, this);

		TextView hintView = (TextView) findViewById(R.id.view_two_buttons_hint);
		if(properties.hints != null && properties.hints.length > 0 && hintView != null)
		{
			hintView.setText(properties.getHintsString());
			hintView.setVisibility(VISIBLE);
		}

		try {
			buttons = new LinearLayout[]{
					(LinearLayout) findViewById(R.id.view_two_button_filter_1),
					(LinearLayout) findViewById(R.id.view_two_button_filter_2)
			};

			// The constructor stops before wiring listeners if there are no values, more than two
			// values, or a missing button. One value passes, wiring only the first button.
			if( properties.validValues == null
					|| properties.validValues.isEmpty()
					|| properties.validValues.size() > 2
					|| buttons[0] == null
					|| buttons[1] == null) {
				return;
			}
		} catch (NullPointerException ignored) {
			return;
		}

		initView();
	}

	void initView() {
		int i = 0;
		// Index i pairs each entry with buttons[i]; the constructor's size check keeps i below
		// two.
		for(Map.Entry<String, String> entry : properties.validValues.entrySet()) {
			TextView textView = getButtonTitleView(i);
			if (textView != null)
				textView.setText(entry.getKey());

			// A stored value matching this entry's value preselects its button.
			if (properties.value != null && properties.value.equals(entry.getValue())) {
				changeCurrentButton(i);
			}

			// The disabled button loses its background, and changeCurrentButton refuses it.
			if (properties.disabledItemPosition == i)
			{
				buttons[i].setBackgroundColor(Color.TRANSPARENT);
			}

			final int buttonIndex = i;
			buttons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					changeCurrentButton(buttonIndex);
				}
			});

			i++;
		}
		if(properties.value == null) {
			// With no value, button 0 is chosen unless it is disabled, then button 1. E.g.
			// disabledItemPosition 0 gives 1, while 1 or -1 gives 0.
			changeCurrentButton(properties.disabledItemPosition != 0 ? 0 : 1);
		}
	}

	void changeCurrentButton(int i)
	{
		// Out-of-range or disabled indexes are ignored with no broadcast or listener call.
		if(buttons == null || i < 0 || i >= buttons.length || properties.disabledItemPosition == i) return;

		for(int j = 0; j < buttons.length; j++)
		{
			TextView title = getButtonTitleView(j);
			View indicator = getButtonIndicatorView(j);
			if(title == null || indicator == null) continue;
			if(i == j) {
				// The value is recovered by looking up the title text in validValues, so titles
				// must hold the keys set by initView.
				String key = title.getText().toString();
				properties.value = properties.validValues.get(key);
				title.setTextColor( App.getContext().getResources().getColor(R.color.filter_value_text) );
				indicator.setBackgroundColor(App.getContext().getResources().getColor(R.color.filter_value_text));
			}
			else {
				// The unselected button is grey when disabled and otherwise takes the default text
				// colour.
				title.setTextColor( getContext().getResources().getColor(
						properties.disabledItemPosition == j
								? R.color.gray : R.color.filter_value_default_text) );
				indicator.setBackgroundColor(App.getContext().getResources().getColor(android.R.color.transparent));
			}
		}

		// Broadcast action is properties.property, with the value under the data extra; listeners
		// receive the whole field.
		App.getContext().sendBroadcast(new Intent(properties.property)
				.putExtra(App.getContext().getString(R.string.data_extra_name), properties.value));
		if(valueChangeListeners != null && valueChangeListeners.size() > 0) {
			for(BaseListener listener : valueChangeListeners) {
				listener.execute(properties);
			}
		}

	}

	private TextView getButtonTitleView(final int index) {
		if(buttons == null || index < 0 || index >= buttons.length) return null;

		// Title and indicator are located inside each container by the tags "title" and
		// "indicator".
		return (TextView) buttons[index].findViewWithTag("title");
	}

	private View getButtonIndicatorView(final int index) {
		if(buttons == null || index < 0 || index >= buttons.length) return null;

		return buttons[index].findViewWithTag("indicator");
	}

	public String toUrlParameter() {
		return properties == null ? "" : properties.toUrlParameter();
	}

	public ArrayList<JSONObject> valueToJSON() {
		return properties == null ? new ArrayList<JSONObject>(0) : properties.toShortJSON();
	}

	@Override
	public CreateAdFormField getField() {
		return properties;
	}

	@Override
	public BaseFormFieldView getView() {
		return this;
	}
}
