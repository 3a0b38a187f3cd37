/*
 * Shows a notepad filter of field type "checkbox" as a check box, hiding the value text and arrow
 * inherited from the base row. The box state is read from and written back to the filter's column
 * value.
 */
package ru.melsatix.android.view.forms.ads.filter.notepad;

import android.view.View;
import android.widget.CompoundButton;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.notepad.NotepadFilter;

/**
 * Представление {@link NotepadFilter} в списке фильтров блокнота
 * Для представления фильтров с типом поля "<b>checkbox</b>"
 */
public class CheckboxView extends MainFilterNotepadView {

    public CheckboxView(MainActivity activity, NotepadFilter filter) {
        super(activity, filter);
    }

    @Override
    protected void initView() {
        valueView.setVisibility(INVISIBLE);
        arrowView.setVisibility(INVISIBLE);
        checkBoxView.setVisibility(VISIBLE);
        // The box starts checked only when the column value equals the on_text string resource.
        checkBoxView.setChecked(App.getContext().getString(R.string.on_text).equals(filter.getColumnValue()));
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Unchecking stores null rather than an "off" string, which clears the filter
                // value.
                filter.setColumnValue(isChecked ? "on" : null);
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Tapping anywhere on the row toggles the box, and the change listener then updates the
        // filter.
        checkBoxView.setChecked(!checkBoxView.isChecked());
    }

    @Override protected void initDialog() {}

}
