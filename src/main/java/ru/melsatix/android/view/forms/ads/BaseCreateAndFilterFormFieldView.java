/*
 * Turns a form row into a clickable view that inflates a layout chosen by the subclass into
 * itself. It then looks up the value, title, comment, arrow and checkbox views by fixed ids, so
 * each subclass layout must supply those ids. The row acts as its own click listener, and
 * subclasses provide the layout id, the view setup and the dialog setup. Because
 * getFieldLayoutResourceId runs inside this constructor, before the subclass's own fields are
 * initialised, its implementation must not depend on them.
 */
package ru.melsatix.android.view.forms.ads;

import android.app.Dialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.view.forms.BaseFormFieldView;

public abstract class BaseCreateAndFilterFormFieldView extends BaseFormFieldView implements View.OnClickListener
{
    public final TextView valueView;
    public final TextView titleView;
    protected final TextView commentView;
    protected final ImageView arrowView;
    protected final CheckBox checkBoxView;
    /**
     * Fills the parent in both directions; each row gets its own instance to hand to children.
     */
    protected final RelativeLayout.LayoutParams W_FILL_H_FILL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    protected abstract int getFieldLayoutResourceId();

    /**
     * Not assigned in this class and stays null until a subclass creates a dialog.
     */
    protected Dialog dialog;

    protected BaseCreateAndFilterFormFieldView(int screenWidth)
    {
        super(screenWidth);
        setOnClickListener(this);
        setBackgroundResource(R.drawable.white_button_background);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        inflate(App.getContext(), getFieldLayoutResourceId(), this);
        valueView = (TextView) findViewById(R.id.filter_field_value);
        // Value and title widths are held between 30% and 50% of the screen width; at 1080 px that
        // is 324 to 540 px.
        valueView.setMinWidth((int) (screenWidth * 0.3));
        valueView.setMaxWidth((int) (screenWidth * 0.5));

        titleView = (TextView) findViewById(R.id.filter_field_title);
        titleView.setMinWidth((int) (screenWidth * 0.3));
        titleView.setMaxWidth((int) (screenWidth * 0.5));

        commentView = (TextView) findViewById(R.id.filter_field_comment);
        arrowView = (ImageView) findViewById(R.id.filter_field_arrow);
        checkBoxView = (CheckBox) findViewById(R.id.filter_field_checkbox);

        setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // On touch-down the background is applied again; returning false lets the
                    // event continue, so the click listener still fires.
                    if(event.getAction()==MotionEvent.ACTION_DOWN)
                        setBackgroundResource(R.drawable.white_button_background);
                    return false;
                }
            });
    }

    /**
     * Neither this method nor initView is called by this constructor; subclasses decide when to
     * run them.
     */
    protected abstract void initDialog();

    protected abstract void initView();
}
