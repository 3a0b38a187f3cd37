/*
 * Shows a form field's name as a bold, HTML-formatted, clickable label. Clicking it opens the
 * field's url with whatever app handles that address.
 */
package ru.melsatix.android.view.forms.simple;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SimpleFormField;

public class SimpleLink extends TextView {

    public SimpleLink(final SimpleFormField field) {
        super(App.getContext());
        Resources res = App.getContext().getResources();

        setText(Html.fromHtml(field.name));
        setTypeface(Typeface.DEFAULT_BOLD);
        // The text size is read from an integer resource and applied in scaled pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, res.getInteger(R.integer.form_field_title_text_size));
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        //noinspection Convert2Lambda
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the field has no url, a click does nothing.
                if (field.url != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(field.url));
                        // The activity is started from the application context, not from an
                        // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // A failure, such as no app being able to view the url, is only printed
                        // and does not crash the click.
                        System.out.println(e);
                    }
                }
            }
        });
    }
}
