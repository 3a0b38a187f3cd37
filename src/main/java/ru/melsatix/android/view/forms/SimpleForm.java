/*
 * Builds a vertical form from a list of SimpleFormField models and turns their values into a URL
 * parameter string for the form's action URL. The constructor copies the fields, opens the login
 * screen when login is required and no user is saved, then calls initView. initView inflates one
 * row per field, picks the input view by the field's type string, and appends the shared submit
 * button. The captcha view submits by clicking that button, so the listener installed through
 * setSubmitOnClickListener also serves it. getURLParamsString encodes each model's property and
 * value.
 */
package ru.melsatix.android.view.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.ContactFormField;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.forms.simple.SimpleFormCaptcha;
import ru.melsatix.android.view.forms.simple.SimpleFormCheckBox;
import ru.melsatix.android.view.forms.simple.SimpleFormInput;
import ru.melsatix.android.view.forms.simple.SimpleFormRadio;
import ru.melsatix.android.view.forms.simple.SimpleFormSelect;
import ru.melsatix.android.view.forms.simple.SimpleFormTwoButtons;
import ru.melsatix.android.view.forms.simple.SimpleLink;

/**
 * Knows how to handle SimpleFormFields
 */

public class SimpleForm extends FormLayout {

    /**
     * Keys read from the server JSON by SimpleDialogForm to build a form.
     */
    public static final String JSON_FIELD_NAME_TITLE = "title";
    public static final String JSON_FIELD_NAME_FIELDS = "fields";
    public static final String JSON_FIELD_NAME_ACTION_URL = "actionUrl";
    public static final String JSON_FIELD_NAME_TEXT = "text";
    public static final String JSON_FIELD_NAME_NEED_LOGIN = "needLogin";

    /**
     * Tag given to the form's root view in initView.
     */
    private final static String TAG = "simple-form-tag";

    public final ArrayList<SimpleFormField> fields = new ArrayList<>();

    public TextView submit;

    public final String title;

    public final String url;

    public boolean needLogin;

    /**
     * This class's own weak fragment reference, kept apart from the private one in FormLayout and
     * used for captcha and select views.
     */
    private final WeakReference<MainFragment> weakFragment;

    public SimpleForm(MainFragment fragment, Set<AsyncTask> tasks,
                      String title, ArrayList<? extends SimpleFormField> fields, String url, boolean needLogin) {
        super(fragment, tasks);
        this.weakFragment = new WeakReference<>(fragment);
        // A null list leaves fields empty and skips initView, so no rows are built and submit
        // stays null.
        if (fields != null) this.fields.addAll(fields);
        this.title = title;
        this.url = url;
        this.needLogin = needLogin;

        // Login does not block construction: the LoginActivity start is posted to the UI thread
        // with RESULT_FIRST_USER as request code, and the form is still built.
        if (needLogin && User.getSavedUser() == null) {
            fragment.weakMainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.weakMainActivity.get().startActivityForResult(new Intent(App.getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), Activity.RESULT_FIRST_USER);
                }
            });
        }
        if (fields != null) {
            initView();
        }
    }

    void initView() {
        setLayoutParams(MainFragment.W_MATCH_H_MATCH);
        setPadding(ViewShowHelper.OUT_PADDING, ViewShowHelper.OUT_PADDING, ViewShowHelper.OUT_PADDING, ViewShowHelper.OUT_PADDING);
        setOrientation(LinearLayout.VERTICAL);
        setTag(TAG);
        // Clears earlier views so a second initView rebuilds rows instead of duplicating them.
        removeAllViews();

        for (SimpleFormField field : fields) {
            LinearLayout layout;
            // "text" fields use their own layout and keep its content; every other type uses the
            // generic layout whose content area is emptied and refilled below.
            if ("text".equals(field.type)) {
                layout = (LinearLayout) inflate(App.getContext(), R.layout.layout_text_form_field, null);
            } else {
                layout = (LinearLayout) inflate(App.getContext(), R.layout.layout_simple_form_field, null);
            }
            TextView textView = (TextView) layout.findViewWithTag("simple_field_title");
            if (StringUtils.isNotEmpty(field.name)) {
                // The title is HTML: contact fields used for authorization get a Russian note, and
                // required fields get a red asterisk, e.g. required "Phone" becomes
                // "Phone&nbsp;<font color="#ff0000">*</font>".
                textView.setText(Html.fromHtml(field.name + ((field instanceof ContactFormField) && ((ContactFormField) field).forAuth ? " (используется для авторизации)" : "")
                        + ((field.required) ? "&nbsp;<font color=\"#ff0000\">*</font>" : "")));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            //comment
            if (!StringUtils.isEmpty(field.comment)) {
                TextView comment = (TextView) layout.findViewWithTag("simple_field_comment");

                // Only "text" fields render their comment as HTML; other types show it verbatim.
                if ("text".equals(field.type)) {
                    comment.setText(Html.fromHtml(field.comment));
                } else {
                    comment.setText(field.comment);
                }
                comment.setVisibility(View.VISIBLE);
            }

            LinearLayout content = (LinearLayout) layout.findViewById(R.id.simple_form_field_content);
            if (!"text".equals(field.type)) {
                content.removeAllViews();

                if ("input".equals(field.type)) {
                    content.addView(new SimpleFormInput(field, null));
                } else if ("captcha".equals(field.type)) {
                    // The callback runs later, after initView has built submit at the end of the
                    // loop, and clicking it fires whatever listener submit has then.
                    content.addView(new SimpleFormCaptcha(field, tasks, weakFragment, new BaseListener() {
                        @Override
                        public void execute(Object o) {
                            submit.performClick();
                        }
                    }));
                } else if ("select".equals(field.type)) {
                    content.addView(new SimpleFormSelect(field, weakFragment.get().getActivity()));
                } else if ("radio".equals(field.type)) {
                    // A radio field with exactly two valid values gets SimpleFormTwoButtons,
                    // otherwise SimpleFormRadio; with null validValues the row has no input view.
                    if (field.validValues != null)
                        content.addView(field.validValues.size() == 2 ? new SimpleFormTwoButtons(field) : new SimpleFormRadio(field));
                } else if ("checkBox".equals(field.type)) {
                    // Checkbox and link rows hide the title text view.
                    textView.setVisibility(View.GONE);
                    content.addView(new SimpleFormCheckBox(field));
                } else if ("link".equals(field.type)) {
                    textView.setVisibility(View.GONE);
                    content.addView(new SimpleLink(field));
                }
            }

            // Hidden fields get a row that is never added, yet they stay in fields, so
            // getURLParamsString still sends their value; a type matching no branch adds a row
            // with an empty content area.
            if (!"hidden".equals(field.type)) addView(layout);
        }

        addView(initSubmitButton());
    }

    TextView initSubmitButton() {
        // Created once and reused, so a rebuild by initView keeps any listener set earlier.
        if (submit == null) {
            submit = new TextView(App.getContext());
            submit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            submit.setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
            submit.setGravity(Gravity.CENTER);
            submit.setBackgroundResource(R.drawable.priority_image_button_background);
            submit.setText(R.string.send_button_text);
            submit.setTextColor(Color.WHITE);
            // Text size is an integer resource applied as sp, not a dimension resource.
            submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_l));
        }
        return submit;
    }

    public void setSubmitOnClickListener(OnClickListener onClickListener) {
        if (submit != null) submit.setOnClickListener(onClickListener);
    }

    /**
     * @param id optional, may be null or empty
     */
    public String getURLParamsString(String id) {
        StringBuilder result = new StringBuilder("");
        for (SimpleFormField field : fields) {
            // "text" fields are display-only and skipped; every other field, hidden ones included,
            // adds its encoded property and value, with any separator coming from encodeParameter
            // itself.
            final boolean b = "text".equals(field.type);
            if (!b) result.append(RequestsToServer.encodeParameter(field.property, field.value));
        }
        // adId is appended last and only for a non-null, non-empty id.
        if (!StringUtils.isEmpty(id)) result.append(RequestsToServer.encodeParameter("adId", id));
        return result.toString();
    }
}
