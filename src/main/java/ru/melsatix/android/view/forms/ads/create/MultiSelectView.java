/*
 * Multi-choice variant of SelectView. The checked set is read from the JSON array in
 * properties.value and given to a MultiValidValuesMapAdapter, and saving writes the checked set
 * back as a JSON array through postValueChange. Saving happens on the skip button, relabelled
 * save, and on any cancel of the list dialog. Picking the item whose label equals anotherName
 * opens a separate free-text dialog whose value replaces the selection.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.adapters.MultiValidValuesMapAdapter;
import ru.melsatix.android.controller.adapters.ValidValuesMapAdapter;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.forms.ads.MultiValidValueView;

/**
 * Поле, предоставляющее выбор из списка значений
 */
public class MultiSelectView extends SelectView {
    /**
     * Assigned after the superclass constructor returns, and holds the checked keys between
     * openings of the dialog.
     */
    private MultiValidValuesMapAdapter<LinkedHashMap<String, String>> adapter;

    public MultiSelectView(MainActivity activity, CreateAdFormField properties,
                      SharedPreferences prefs) {
        super(activity, properties, prefs);
        // заполнение
        final Set<String> checked = new TreeSet<>();
        if (StringUtils.isNotEmpty(properties.value)) {
            try {
                JSONArray array = new JSONArray(properties.value);
                for (int i = 0; i < array.length(); i++) {
                    checked.add(array.getString(i));
                }
            } catch (JSONException ignore) {}
        }
        adapter = new MultiValidValuesMapAdapter<>(properties.validValues, checked);
    }

    @Override
    protected void selectFieldSkipBtn() {
        postValue();
        showNext();
    }

    private void postValue() {
        // For example, checked keys a and b are stored as ["a","b"].
        JSONArray array = new JSONArray(adapter.checked);
        properties.value = array.toString();
        properties.anotherValue = null;
        super.postValueChange(properties.value);
    }

    @Override
    public void clearValue() {
        super.clearValue();
        // Also drops the checked keys, so a reopened list shows nothing selected.
        adapter.clearChecked();
    }

    @Override
    protected ValidValuesMapAdapter<LinkedHashMap<String, String>> getAdapter() {
        return adapter;
    }

    @Override
    protected void adapterItemClickListener(AdapterView<?> parent, View view, int position, long id) {
        MultiValidValueView mLabel = (MultiValidValueView) view;
        // если выбрано значение "другое"
        if (properties.anotherName != null && properties.anotherName.equals(mLabel.getText())) {
            final Dialog dialog = new Dialog(weakActivity.get());
            dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
            dialog.setTitle(properties.name);
            dialog.setContentView(R.layout.layout_other_property);
            final EditText otherText = dialog.findViewById(R.id.other_property_text);
            // для адекватной ширины окна на любых дисплеях
            otherText.setMinWidth((int) (ActivityShowHelper.getMetrics().heightPixels * 0.9));
            if (!StringUtils.isEmpty(properties.anotherValue)) {
                otherText.setText(properties.anotherValue);
            }
            dialog.findViewById(R.id.send_form_and_cancel_send_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Free text replaces the multi-selection: value becomes null, and anotherValue
                    // is posted and displayed.
                    properties.value = null;
                    properties.anotherValue = otherText.getText().toString();
                    postValueChange(properties.anotherValue);
                    dialog.cancel();
                    showNext();
                }
            });
            dialog.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // если возвращаемся с "другого", то считаем, что это пустое свойство
                    properties.anotherValue = null;
                    properties.value = null;
                    valueView.setText("");
                    dialog.cancel();
                    // Rebuilds and reopens the list dialog so another choice can be made.
                    initDialog();
                    MultiSelectView.this.dialog.show();
                }
            });
            // The list dialog is cancelled first, and its cancel listener posts the current checks
            // before the free-text dialog opens.
            this.dialog.cancel();
            dialog.show();
        }
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        // The skip button is relabelled save, and cancelling by any route posts the checked set.
        setSkipBtnText(R.string.save_button_text);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                postValue();
            }
        });
    }
}
