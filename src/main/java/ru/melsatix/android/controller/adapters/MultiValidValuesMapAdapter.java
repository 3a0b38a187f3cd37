/*
 * Adds multi-selection to the label-to-code adapter and tracks the selection twice. checkedNames
 * holds labels and is the very set passed in, so the caller sees every change. checked holds the
 * matching codes. The click listener updates both sets together, and clearChecked empties both.
 */
package ru.melsatix.android.controller.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.melsatix.android.view.forms.ads.MultiValidValueView;

public class MultiValidValuesMapAdapter<T extends LinkedHashMap<String, String>> extends ValidValuesMapAdapter<T> {
    public Set<String> checkedNames;
    public Set<String> checked;

    public MultiValidValuesMapAdapter(final T valuesMap, final Set<String> checkedValues) {
        super(valuesMap);

        this.checkedNames = checkedValues;
        this.checked = new LinkedHashSet<>();
        // Labels missing from the map stay in checkedNames but add no code to checked.
        for(final String checkedValue : checkedValues){
            if(valuesMap.containsKey(checkedValue)) {
                checked.add(valuesMap.get(checkedValue));
            }
        }

    }

    @Override
    public View getView(final int position, final View rawConvertView, final ViewGroup parent) {
        final String name = names.get(position);
        final MultiValidValueView convertView;
        // Recycled rows are rebound to this position's label and take their checked state from the
        // code set. New rows take it from the label set. The listener is replaced on every call,
        // so a reused row updates its current label.
        if(rawConvertView != null){
            convertView = (MultiValidValueView)rawConvertView;
            convertView.setValue(name);
            convertView.setText(name);
            convertView.setChecked(checked.contains(values.get(name)));
        }else{
            convertView = new MultiValidValueView(name, name, checkedNames.contains(name));
        }

        convertView.setOnValueClickListener(new MultiValidValueView.OnValueClickListener() {
            @Override
            public void onValueClick(final boolean isChecked, final Object value){
                if(isChecked){
                    // The clicked value is the label, so the label goes into checkedNames and its
                    // mapped code goes into checked; unchecking removes both.
                    checkedNames.add(value.toString());
                    checked.add(values.get(value.toString()));
                }else{
                    checkedNames.remove(value.toString());
                    checked.remove(values.get(value.toString()));
                }
            }
        });
        return convertView;
    }

    /**
     * Отменяет все выделения в списке
     */
    public void clearChecked(){
        checked.clear();
        checkedNames.clear();
    }
}
