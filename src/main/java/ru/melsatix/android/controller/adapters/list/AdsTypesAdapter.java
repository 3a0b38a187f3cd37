/*
 * Shows the names of user ad types, one centred TextView per position. A recycled view is reused
 * when it is a TextView; otherwise a new one is built from the application context.
 */
package ru.melsatix.android.controller.adapters.list;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.UserAdsType;

public class AdsTypesAdapter extends BaseAdapter
{
    private final ArrayList<UserAdsType> types;

    public AdsTypesAdapter(ArrayList<UserAdsType> types)
    {
        this.types = types;
    }

    @Override
    public int getCount()
    {
        return null == types ? 0 : types.size();
    }

    @Override
    public Object getItem(int i)
    {
        // A null list yields null items, which getTypeName turns into an empty name.
        return null == types ? null : types.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Returns an empty string when the position has no type.
     */
    String getTypeName(int i)
    {
        UserAdsType type = (UserAdsType) getItem(i);
        return type == null ? "" : type.name;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        if (convertView != null)
        {
            // A recycled view that is not a TextView throws here. The exception is reported, its
            // drawing cache is dropped and a fresh TextView is built below.
            try
            {
                ((TextView) convertView).setText(getTypeName(i));
                return convertView;
            }
            catch (ClassCastException e)
            {
                Report.sendExceptionReport(e);
                convertView.destroyDrawingCache();
            }
        }

        final TextView view = new TextView(App.getContext());
        view.setGravity(Gravity.CENTER);
        // Text size comes from an integer resource and is read as sp units.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
        view.setText(getTypeName(i));
        return view;
    }
}
