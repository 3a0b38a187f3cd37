/*
 * Shared base for filter fields that take a lower and an upper bound. The constructor chain calls
 * initView, which prints the stored bounds into the field's value line, and then initDialog, which
 * builds a dialog with two text boxes, clear buttons and an apply button. Later clicks reuse that
 * dialog. Apply writes both bounds into the AdsFilter, turning empty text into null, reprints the
 * value line and closes the dialog. Subclasses supply only the two hint strings and may adjust the
 * boxes after the base dialog is built.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;

public abstract class BaseFromToValueFilter extends MainFilterAdsView {

	EditText fromEditText;
	EditText toEditText;
	private TextView applyButton;
	private ImageButton clearFromButton, clearToButton;

	BaseFromToValueFilter(MainActivity activity, AdsFilter filter) {
		super(activity, filter);
	}

	@Override
	protected void initView() {
		setValueViewText();
	}

	@Override
	protected void initDialog() {
		// After the first call the views already exist, so only the clear buttons and the apply
		// button's enabled state are brought in line with the current text.
		if ( dialog != null ) {
			clearFromButton.setVisibility( StringUtils.isEmpty(fromEditText.getText().toString())?View.GONE:View.VISIBLE );
			clearToButton.setVisibility( StringUtils.isEmpty(toEditText.getText().toString())?View.GONE:View.VISIBLE );
			checkValidInputData();
			return;
		}
		ScrollView v = (ScrollView) View.inflate(App.getContext(), R.layout.dialog_filter_from_to_value, null);
		applyButton = (TextView) v.findViewById(R.id.filter_apply_button);

		clearFromButton = (ImageButton) v.findViewById(R.id.filter_from_button_clear);
		clearToButton = (ImageButton) v.findViewById(R.id.filter_to_button_clear);
		fromEditText = (EditText) v.findViewById(R.id.filter_from_edit_text);
		fromEditText.setTag("from");
		fromEditText.setHint(getFromHint());
		if (filter.fromValue != null) {
			fromEditText.setText(filter.fromValue);
		}
		toEditText = (EditText) v.findViewById(R.id.filter_to_edit_text);
		toEditText.setTag("to");
		toEditText.setHint(getToHint());
		// The keyboard's Next or Done action on the upper-bound box works as a press of apply.
		toEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					applyButton.performClick();
					return true;
				}
				return false;
			}
		});
		if (filter.toValue != null) {
			toEditText.setText(filter.toValue);
		}
		((TextView) v.findViewById(R.id.filter_from_title)).setText(getFromHint());
		((TextView) v.findViewById(R.id.filter_to_title)).setText(getToHint());
		// Linked after the stored values are filled in, so the first clear-button visibility
		// reflects them, and that initial fill does not trigger the watcher.
		initEditViewAndClearButtonDependence( fromEditText, clearFromButton );
		initEditViewAndClearButtonDependence( toEditText, clearToButton );

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String from = fromEditText.getText().toString();
				String to = toEditText.getText().toString();
				filter.setFromToValues(
                    StringUtils.isEmpty(from) ? null : from,
                    StringUtils.isEmpty(to) ? null : to,
                    true,
                    true
                );
				setValueViewText();
				dialog.cancel();
			}
		});
		// Without a live activity no dialog is created and dialog stays null, so onClick shows
		// nothing; the views found above are still kept in the fields.
		if (weakActivity.get() == null) {
			return;
		}
		// A side the filter does not define (from or to is null) is hidden together with its title
		// and clear button.
		if (filter.from == null) {
			v.findViewById(R.id.filter_from_title).setVisibility(View.GONE);
			fromEditText.setVisibility(View.GONE);
			clearFromButton.setVisibility(View.GONE);
		}
		if (filter.to == null) {
			v.findViewById(R.id.filter_to_title).setVisibility(View.GONE);
			toEditText.setVisibility(View.GONE);
			clearToButton.setVisibility(View.GONE);
		}
		dialog = new Dialog(weakActivity.get());
		dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
		dialog.setTitle(filter.text);
		dialog.setContentView(v, W_FILL_H_FILL);
	}

	/**
	 * Keeps the clear button visible only while its box has text, empties the box when the button
	 * is pressed, and revalidates the range after every edit.
	 */
	private void initEditViewAndClearButtonDependence(final EditText editText, final ImageButton button) {
		button.setVisibility(StringUtils.isEmpty(editText.getText().toString())?View.GONE:View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				button.setVisibility( StringUtils.isEmpty(s.toString())? View.GONE:View.VISIBLE);
				checkValidInputData();
			}
		});
	}

	abstract String getFromHint();
	abstract String getToHint();

	void setValueViewText() {
		String from = filter.fromValue;
		String to = filter.toValue;
		StringBuilder sb = new StringBuilder().append("");
		// Equal bounds print as one value, so from "5" and to "5" give "5". From "100" and to
		// "200" give the from hint, "100", the to hint and "200". Only to "200" gives the to hint
		// and "200".
		if (!StringUtils.isEmpty(from)
				&& !StringUtils.isEmpty(to)
				&& from.equals(to)) {
			sb.append(from);
		} else {
			sb.append(StringUtils.isEmpty(from) ? "" : getFromHint() + " " + from + " ")
			  .append(StringUtils.isEmpty(to)   ? "" : getToHint()   + " " + to);
		}
		String text = sb.toString();
		// With no bounds at all, the line shows the all-values text in the default colour.
		if (StringUtils.isEmpty(text)) {
			valueView.setText(R.string.all_text);
			valueView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_default_text));
		} else {
			valueView.setText(text);
			valueView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_text));
		}
	}

	@Override
	public void onClick(View v) {
		if (dialog == null) {
			initDialog();
		}
		if (dialog == null) {
			return;
		}
		dialog.show();
	}

	/**
	 * A value stays at -1 when its box fails to parse, and parsing stops at the first failure, so
	 * the check only bites when both boxes hold numbers.
	 */
	void checkValidInputData() {
		float from = -1;
		float to = -1;
		try {
			from = Float.parseFloat(fromEditText.getText().toString());
			to = Float.parseFloat(toEditText.getText().toString());
		} catch (NumberFormatException|NullPointerException ignored) {}

		// Apply is enabled unless both bounds are non-negative and from exceeds to. For example,
		// 10 and 5 disable it, while 5 and 10, or 10 with an empty box, enable it; a negative
		// entry also enables it.
		applyButton.setEnabled(from < 0 || to < 0  || (from <= to));
	}
}
