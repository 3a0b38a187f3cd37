/*
 * Renders rubrics as styled TextViews, one per position, with the name and ad count built as HTML
 * and a right arrow for rubrics that have children. The markup chooses colour and weight from the
 * ad count and from one special id, and a FontSizeTag handler is passed for the custom fontSize
 * tag. The arrow drawable is loaded once and shared by all rows.
 */
package ru.melsatix.android.controller.adapters.list;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.view.tags.FontSizeTag;

public class RubricListAdapter extends BaseAdapter
{
    private final List<Rubric> rubrics;
    /**
     * Loaded lazily by getArrow and then reused.
     */
    private Drawable arrow;

    /**
     * Конструктор заполняет массив rubrics
     *
     * @param rubrics {@link java.util.List} массив Rubric
     */
    public RubricListAdapter(List<Rubric> rubrics)
    {
        this.rubrics = rubrics;
    }

    @Override
    public int getCount()
    {
        return rubrics != null ? rubrics.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return rubrics != null ? rubrics.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        Rubric rubric = (Rubric) getItem(position);
        // A missing rubric gives id -1.
        return rubric != null ? rubric.id : -1;
    }

    Drawable getArrow()
    {
        if (arrow == null)
        {
            arrow = ContextCompat.getDrawable(App.getContext(), R.drawable.ic_list_right_arrow);
        }
        return arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The row starts hidden, so an out-of-range position or a null rubric yields an invisible
        // row; it is made visible once filled in.
        TextView view = new TextView(App.getContext());
        view.setVisibility(View.GONE);

        if (position >= 0 && position < rubrics.size())
        {
            final Rubric rubric = rubrics.get(position);

            if (rubric == null)
            {
                return view;
            }

            // The colour resource's int value is written into the attribute as a decimal number.
            String notActive = "<font color='" + App.getContext().getResources().getColor(R.color.not_active_text) + "'>";
            String linkColor = "<font color='" + App.getContext().getResources().getColor(R.color.link_url) + "'>";
            // The count is shown only when positive; zero or a negative value leaves the tag
            // empty.
            String adsCount = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<fontSize-13>" + (rubric.adsCount > 0 ? "" +
                    rubric.adsCount : "") + "</fontSize>";
            String rubricName = "<b>" + rubric.name + "</b>";

            String name;

            if (rubric.adsCount > 0)
            {
                // For example, name "Cars" with adsCount 12 becomes a bold "Cars" followed by 12
                // in the not-active colour.
                name = "" + rubricName + notActive + adsCount + "</font>";
            }
            else if (rubric.id == -6)
            {
                // A rubric with id -6 and no positive count is drawn in the link colour and not in
                // bold.
                name = linkColor + "" + rubric.name + adsCount + "</font>";
            }
            else
            {
                // Zero ads give the plain name in the not-active colour; a negative count gives
                // only the bold name.
                name = rubric.adsCount == 0 ? ("" + notActive + rubric.name + adsCount
                        + "</font>") : rubricName;
            }

            view.setVisibility(View.VISIBLE);
            // Html.fromHtml passes the unknown fontSize tags to the FontSizeTag handler.
            view.setText(Html.fromHtml(name, null, new FontSizeTag()));

            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger
                    (R.integer.text_size_m));

            int rightLeftPadding = App.getContext().getResources().getDimensionPixelSize(R.dimen.list_element_padding_right_left);
            int topBottomPadding = App.getContext().getResources().getDimensionPixelSize(R.dimen.list_element_padding_top_bottom);

            view.setPadding(rightLeftPadding, topBottomPadding, rightLeftPadding, topBottomPadding);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.size_xl));
            view.setBackgroundResource(R.drawable.white_button_background);

            // Only rubrics with children get the arrow; since each view is new, the other rows
            // have no compound drawable.
            if (rubric.hasChildren)
            {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, getArrow(), null);
            }
        }

        return view;
    }
}
