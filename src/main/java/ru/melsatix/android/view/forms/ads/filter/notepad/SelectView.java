/*
 * Shows a notepad filter of field type "select" as a row with the current value, which opens a
 * dialog listing the allowed values when tapped. initView sets the starting text and colour, and
 * initDialog builds the dialog once and on later calls only refills its list. Every choice,
 * whether a list item or the "all" button, goes through applyValue, which writes the filter,
 * updates the text and colour and closes the dialog.
 */
package ru.melsatix.android.view.forms.ads.filter.notepad;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.model.utils.StringUtils;

/**
 * Представление {@link NotepadFilter} в списке фильтров блокнота
 * Для представления фильтров с типом поля "<b>select</b>"
 */
@SuppressWarnings("unchecked")
public class SelectView extends MainFilterNotepadView {

    public SelectView(MainActivity activity, NotepadFilter filter) {
        super(activity, filter);
    }

    @Override
    protected void initView() {
        // The "Сортировать" filter with no value gets "по дате добавления в блокнот" as its
        // starting value.
        if ("Сортировать".equals(filter.name) && StringUtils.isEmpty(filter.getColumnValue())) {
            filter.setColumnValue("по дате добавления в блокнот");
        }
        valueView.setText(StringUtils.isEmpty(filter.getColumnValue())
                ? App.getContext().getString(R.string.all_text)
                : filter.getColumnValue());
        chooseValueTextColor();
    }

    @Override
    protected void initDialog() {
        // Returns without building anything once the activity has been collected. An existing
        // dialog is reused and only its item list is refreshed.
        if (weakActivity.get() == null) return;
        else if (dialog != null) {
            initDialogItemsList();
            return;
        }

        dialog = new Dialog(weakActivity.get());
        dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
        dialog.setContentView(R.layout.dialog_select_item);
        dialog.setTitle(filter.name);
        TextView buttonToSkip = (TextView) dialog.findViewById(R.id.select_field_skip_btn);
        dialog.findViewById(R.id.select_field_clear_btn).setVisibility(View.GONE);
        dialog.findViewById(R.id.select_field_clear_btn_separator).setVisibility(View.GONE);
        View buttonToSkipSeparator = dialog.findViewById(R.id.dialog_select_default_button_separator);
        // The skip button is shown as "all" only when the filter allows selecting everything, and
        // it applies null.
        if (filter.canSelectAll) {
            buttonToSkip.setText(R.string.all_text);
            buttonToSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyValue(null);
                }
            });
            buttonToSkipSeparator.setVisibility(View.VISIBLE);
            buttonToSkip.setVisibility(View.VISIBLE);
        } else {
            buttonToSkip.setVisibility(View.GONE);
            buttonToSkipSeparator.setVisibility(View.GONE);
        }
        initDialogItemsList();
    }

    private void initDialogItemsList() {
        ListView listView = (ListView) dialog.findViewById(R.id.items_list_in_dialog);
        // Rows are filled straight from validValues, so each row's text is the exact value that
        // applyValue will store.
        listView.setAdapter(new ArrayAdapter<>(App.getContext(), R.layout.view_default_list_item, filter.validValues));
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's own text becomes the new value. A NullPointerException is
                // reported instead of crashing the dialog.
                try { applyValue(((TextView) view).getText().toString()); }
                catch (NullPointerException ex) { Report.sendExceptionReport(ex); }
            }
        });
    }
    /**
     * Null or empty shows the all_text caption. The dialog is cancelled only if it exists and is
     * showing, so the method can also be called with no dialog open.
     */
    public void applyValue(String newValue) {
        filter.setColumnValue(newValue);
        valueView.setText(StringUtils.isEmpty(newValue)
                ? App.getContext().getString(R.string.all_text)
                : newValue);
        chooseValueTextColor();
        if (dialog != null && dialog.isShowing()) dialog.cancel();
    }

    private void chooseValueTextColor() {
        // The default text colour marks an empty value, or the sort filter left at its default "по
        // дате добавления в блокнот", and any other value gets the highlighted colour.
        if (StringUtils.isEmpty(filter.getColumnValue()) || ("Сортировать".equals(filter.name) && "по дате добавления в блокнот".equals(filter.getColumnValue()))) valueView.setTextColor(resources.getColor(R.color.filter_value_default_text));
        else valueView.setTextColor(resources.getColor(R.color.filter_value_text));
    }

    @Override
    public void onClick(View v) {
        // Rebuilding or refreshing the dialog before each show keeps the list in step with the
        // filter's current validValues.
        initDialog();
        dialog.show();
    }

}
