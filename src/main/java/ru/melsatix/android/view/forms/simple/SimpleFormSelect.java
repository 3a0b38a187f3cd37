/*
 * Shows a form field's allowed values in a spinner and writes the value of the selected item into
 * field.value. For an optional field an empty entry is added first, and the starting position is
 * either the first item whose value matches field.value or the last position when the field is
 * empty.
 */
package ru.melsatix.android.view.forms.simple;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.adapters.ValidValuesMapAdapter;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.forms.ads.ValidValueView;

/**
 * Элемент формы на основе {@link Spinner}
 */
public class SimpleFormSelect extends LinearLayout {

    public SimpleFormSelect(final SimpleFormField field, Activity activity) {
        super(App.getContext());
        // With no field, or no activity that is still running, the layout stays empty and has no
        // tag.
        if (field == null || activity == null || activity.isFinishing()) return;
        setTag(field.property);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, ViewShowHelper.IN_PADDING);
        setLayoutParams(lp);
        setOrientation(HORIZONTAL);
        //для необязательного поля добавляем пустое значение
        if (!field.required) {
            field.validValues.put("", "");
        }
        // The spinner gets the activity as its context rather than the application context,
        // because its drop-down popup needs an activity window.
        final Spinner spinner = new Spinner(activity);
        spinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        spinner.setAdapter(new ValidValuesMapAdapter(field.validValues));
        //спинер при выборе в нем значения, сразу устанавливает это значение в поле формы (элемента-спинера)
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item views are ValidValueView, and each holds the value stored for
                // its entry.
                field.value = (String) ((ValidValueView) view).getValue();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the value and moves the selection to the last position.
                field.value = "";
                spinner.setSelection(field.validValues.size() - 1);
            }
        });
        //если значение поля уже задано, выставляем спиннеру программно нужную позицию
        if (!StringUtils.isEmpty(field.value)) {
            int i = 0;
            for (String testValue : field.validValues.values()) {
                if (field.value.equals(testValue)) {
                    spinner.setSelection(i);
                    break;
                } else ++i;
            }
        } else spinner.setSelection(field.validValues.size() - 1);
        addView(spinner);
    }

}
