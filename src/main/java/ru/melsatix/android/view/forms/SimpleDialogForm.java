/*
 * Wraps a SimpleForm built from a server JSON object in a ScrollView for display in a dialog. The
 * constructor parses title, fields, action URL and login flag into the form, hides the form's own
 * submit button, optionally places HTML text and a separator above the fields, and appends a
 * layout holding send and cancel buttons. Callers then wire those buttons through the setters,
 * which look them up by id inside the form. isFormEmpty tells whether there is anything to show at
 * all.
 */
package ru.melsatix.android.view.forms;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.view.ViewShowHelper;

/**
 * Scrollable simple form with send and cancel buttons, shown inside a dialog
 */

public class SimpleDialogForm extends ScrollView {

    public final SimpleForm form;

    private final String textWithHTML;

    public SimpleDialogForm(MainFragment fragment, JSONObject json, Set<AsyncTask> tasks) {
        super(App.getContext());
        removeAllViews();
        // JsonParser builds the field list; SimpleForm builds its views and submit button only
        // when that list is non-null.
        form = new SimpleForm(fragment, tasks,
                json.optString(SimpleForm.JSON_FIELD_NAME_TITLE),
                JsonParser.parseSimpleFormFields(json.optJSONArray(SimpleForm.JSON_FIELD_NAME_FIELDS)),
                json.optString(SimpleForm.JSON_FIELD_NAME_ACTION_URL),
                json.optBoolean(SimpleForm.JSON_FIELD_NAME_NEED_LOGIN)
        );
        form.setPadding(0, 0, 0, 0);
        if (fragment.weakMainActivity.get() != null) {
            // Minimum width is 90% of the screen height from ActivityShowHelper metrics, for
            // example 1920 px high gives 1728 px; the activity check only gates this step.
            form.setMinimumWidth((int) (0.9 * ActivityShowHelper.getMetrics().heightPixels));
        }
        form.setBackgroundColor(Color.WHITE);
        // The form's submit stays in the view tree but hidden, so sending goes through the button
        // in the appended layout.
        if (form.submit != null) form.submit.setVisibility(View.GONE);
        textWithHTML = json.optString(SimpleForm.JSON_FIELD_NAME_TEXT);

        if (StringUtils.isNotEmpty(textWithHTML)) {
            // Add text view with HTML markup
            TextView textView = new TextView(App.getContext());
            textView.setText(Html.fromHtml(textWithHTML));
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xl));
            textView.setTextColor(App.getContext().getResources().getColor(R.color.text));
            textView.setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
            // Index 0 puts the text above every field, and index 1 places the separator right
            // after it, ahead of the first field row.
            form.addView(textView, 0);

            form.addView(inflate(App.getContext(), R.layout.view_content_button_separator, null), 1);
        }

        // Add send and cancel buttons
        form.addView(inflate(App.getContext(), R.layout.layout_send_form_and_cancel_buttons, null));
        addView(form);
    }

    public void setSendButtonText(String text) {
        if (text == null) return;
        // Button ids come from the layout appended in the constructor; if the view is not found
        // the text is left unchanged.
        TextView sendButton = (TextView) form.findViewById(R.id.send_form_and_cancel_send_button);
        if (sendButton == null) return;
        sendButton.setText(text);
    }

    public void setSendButtonListener(OnClickListener listener) {
        TextView sendButton = (TextView) form.findViewById(R.id.send_form_and_cancel_send_button);
        if (sendButton == null) return;
        sendButton.setOnClickListener(listener);
    }

    public void hideSendButton() {
        TextView sendButton = (TextView) form.findViewById(R.id.send_form_and_cancel_send_button);
        sendButton.setVisibility(View.GONE);
    }

    public void setCancelButtonText(String text) {
        if (text == null) return;
        TextView cancelButton = (TextView) form.findViewById(R.id.send_form_and_cancel_cancel_button);
        if (cancelButton == null) return;
        cancelButton.setText(text);
    }

    public void setCancelButtonListener(OnClickListener listener) {
        // Looks up the cancel button from the appended layout; nothing is set if it is not found.
        TextView sendButton = (TextView) form.findViewById(R.id.send_form_and_cancel_cancel_button);
        if (sendButton == null) return;
        sendButton.setOnClickListener(listener);
    }

    public boolean isFormEmpty() {
        // Empty only when there are no fields and no HTML text, so a dialog with text but no
        // fields still counts as having content.
        return (form.fields == null || form.fields.isEmpty())
                && StringUtils.isEmpty(textWithHTML);
    }
}
