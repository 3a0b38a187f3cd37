/*
 * Lists saved filter groups, each row an inflated layout showing the group name and rubric path
 * rendered from HTML, the total and new ad counts, and a subscription line. The subscription text
 * is chosen from subscribeType, and the line is hidden when there is no subscription. Recycled
 * rows are reused, and for each non-null group every field, including the line's visibility, is
 * written again.
 */
package ru.melsatix.android.controller.adapters.list;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.filters.SavedFiltersGroup;
import ru.melsatix.android.model.utils.StringUtils;

public class SavedFiltersListAdapter extends BaseAdapter
{
    private final List<SavedFiltersGroup> savedFiltersGroups;

    public SavedFiltersListAdapter(List<SavedFiltersGroup> savedFiltersGroups)
    {
        this.savedFiltersGroups = savedFiltersGroups;
    }

    @Override
    public int getCount()
    {
        return savedFiltersGroups.size();
    }

    @Override
    public Object getItem(int i)
    {
        // Positions at or past the end give null, and the row then keeps whatever the recycled
        // view showed.
        return i < getCount() ? savedFiltersGroups.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        Object item = getItem(i);

        if (item instanceof SavedFiltersGroup)
        {
            return ((SavedFiltersGroup) item).id;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if (null == view)
        {
            // Inflated only when no view is recycled.
            view = View.inflate(App.getContext(), R.layout.view_saved_filters_list_item, null);
        }

        SavedFiltersGroup group = (SavedFiltersGroup) getItem(i);

        if (null != group)
        {
            ((TextView) view.findViewById(R.id.saved_filters_list_item_name)).setText(Html.fromHtml(group.name));
            ((TextView) view.findViewById(R.id.saved_filters_list_item_rubric_path)).setText(Html.fromHtml(group.rubricPath));
            ((TextView) view.findViewById(R.id.saved_filters_list_item_all_count)).setText(String.valueOf(group.allAdsCount));
            ((TextView) view.findViewById(R.id.saved_filters_list_item_new_count)).setText(String.valueOf(group.newAdsCount));

            String stSubscribeType;

            // subscribeType 1 gets the daily wording and 7 the weekly one; any other positive
            // value gets a generic subscribed label, and zero or less means no subscription. For
            // example, 3 shows the generic label.
            if (group.subscribeType == 1)
            {
                stSubscribeType = "Подписка оформлена, раз в день";
            }
            else if (group.subscribeType == 7)
            {
                stSubscribeType = "Подписка оформлена, раз в неделю";
            }
            else if (group.subscribeType > 0)
            {
                stSubscribeType = "Подписка оформлена";
            }
            else
            {
                stSubscribeType = "";
            }

            // Empty text hides the line; otherwise the line is made visible again, because a
            // recycled row may have hidden it.
            if (StringUtils.isEmpty(stSubscribeType))
            {
                view.findViewById(R.id.saved_filters_list_item_subscribe_type)
                        .setVisibility(View.GONE);
            }
            else
            {
                view.findViewById(R.id.saved_filters_list_item_subscribe_type)
                        .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.saved_filters_list_item_subscribe_type))
                        .setText(stSubscribeType);
            }
        }

        return view;
    }
}
