/*
 * Shows the texts of saved filters, rendered from HTML, as one TextView per row. Lookups that fail
 * on a null list or a bad index are reported and answered with null or 0 instead of throwing.
 */
package ru.melsatix.android.controller.adapters.list;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.SavedFilter;

public class LastFiltersListAdapter extends BaseAdapter
{
    private final List<SavedFilter> filters;

    public LastFiltersListAdapter(List<SavedFilter> savedFilters)
    {
        this.filters = savedFilters;
    }

    @Override
    public int getCount()
    {
        return null == filters ? 0 : filters.size();
    }

    @Override
    public Object getItem(int i)
    {
        // A null list raises NullPointerException and an outside position raises
        // IndexOutOfBoundsException; both are reported and give null.
        try
        {
            return filters.get(i);
        }
        catch (NullPointerException e)
        {
            Report.sendExceptionReport(e);
        }
        catch (IndexOutOfBoundsException e)
        {
            Report.sendExceptionReport(e);
        }

        return null;
    }

    @Override
    public long getItemId(int i)
    {
        try
        {
            // A missing filter gives id 0.
            return filters.get(i).id;
        }
        catch (NullPointerException e)
        {
            Report.sendExceptionReport(e);
        }
        catch (IndexOutOfBoundsException e)
        {
            Report.sendExceptionReport(e);
        }

        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // Each row gets a new TextView; the recycled view is not used.
        SavedFilter filter = (SavedFilter) getItem(i);
        TextView textView = new TextView(App.getContext());
        textView.setText(Html.fromHtml(filter.filterText));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
        // Minimum height and padding are raw pixel values, not scaled for density.
        textView.setMinHeight(40);
        textView.setPadding(10, 5, 10, 5);
        return textView;
    }
}
