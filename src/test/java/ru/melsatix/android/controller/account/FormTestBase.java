package ru.melsatix.android.controller.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.view.forms.SimpleForm;

/** Finds the views of the forms that the server builds (SimpleForm) and their captcha codes. */
public abstract class FormTestBase extends AppTestBase {

    /** The first view of the tree that is of the given class (type), or else shows the given text. */
    protected static View find(View view, Class<?> type, String text) {
        if (type != null ? type.isInstance(view)
                : view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The server-built form that an activity shows, once it is there. */
    protected static SimpleForm form(Activity activity) {
        View[] form = new View[1];
        waitUntil(() -> (form[0] = find(activity.getWindow().getDecorView(), SimpleForm.class, null)) != null);
        return (SimpleForm) form[0];
    }

    protected static EditText input(ViewGroup form, String property) {
        return (EditText) ViewUtils.findViewWithTagRecursively(form, property).get(0);
    }

    /** The code of the form's captcha once its image has come; after `before` (the server makes a new String each time). */
    protected static String captcha(ViewGroup form, String before) {
        ImageView image = (ImageView) ViewUtils.findViewWithTagRecursively(form,
                App.getContext().getString(R.string.captcha_image_tag)).get(0);
        waitUntil(() -> image.getDrawable() != null && server.lastCode() != null && server.lastCode() != before);
        return server.lastCode();
    }
}
