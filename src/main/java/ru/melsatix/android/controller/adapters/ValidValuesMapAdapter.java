/*
 * Wraps a LinkedHashMap of label to code for spinner-style lists. The labels are copied once into
 * names in the map's insertion order, so positions stay fixed and later changes to the map are not
 * seen. Code lookups go back through values by label.
 */
package ru.melsatix.android.controller.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.melsatix.android.view.forms.ads.ValidValueView;

/**
 * Адаптер для отображения LinkedHashMap<String, String> в Spinner-ах.
 * Корректно отображает коды с неанглийским написанием.
 * @param <T> тип LinkedHashMap с парами <Описание, код>
 */
public class ValidValuesMapAdapter<T extends LinkedHashMap> extends BaseAdapter {
    /**
     * Коллекция, в которой хранятся все текстовые пары для замены в виджетах, в удобном для отображения виде
     */
    protected final T values;
    protected final ArrayList<String> names;

    public ValidValuesMapAdapter(final T valuesMap) {
        values = valuesMap;
        // A null map gives an empty label list and a null values field. In that case getItemId
        // returns -1 and getItemStringId returns null.
        names = new ArrayList<>(valuesMap == null ? 0 : valuesMap.size());
        if(valuesMap != null){
            names.addAll(valuesMap.keySet());
        }
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(final int i) {
        return names.get(i);
    }

    @Override
    public long getItemId(final int i) {
        if(values != null){
            try{
                // The item id is the code parsed as a long, so code "42" gives 42. A non-numeric
                // code gives -1, and String.valueOf turns a missing code into "null", which also
                // gives -1.
                return Long.parseLong(String.valueOf(values.get(names.get(i))));
            }catch(final NumberFormatException e){
                return -1;
            }
        }
        return -1;
    }

    /**
     * Получает строковый код виджета
     * @param position позиция виджета в списке
     * @return код
     */
    public String getItemStringId(final int position){
        if(values != null){
            // The cast expects the code stored for the label to be a String.
            return (String)values.get(names.get(position));
        }
        return null;
    }

    @Override
    public View getView(final int position, final View rawConvertView, final ViewGroup parent) {
        final String name = names.get(position);
        // A new ValidValueView is built on every call, and rawConvertView is not reused. Dropdown
        // rows go through this same path.
        return new ValidValueView(values.get(name), name);
    }

    @Override
    public View getDropDownView(final int position, final View rawConvertView, final ViewGroup parent) {
        return getView(position, rawConvertView, parent);
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports the same view type; the layout id serves only as a tag matching
        // the single type counted below.
        return android.R.layout.simple_spinner_dropdown_item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // This reports false whatever the label count is.
        return false;
    }

    /**
     * Observers are not stored, so this adapter never notifies anything of data changes.
     */
    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {

    }
}
