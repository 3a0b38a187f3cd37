/*
 * Container for form views that can mark invalid fields and reload a captcha image after a failed
 * submit. It holds weak references to the owning activity and fragment, so it does not keep them
 * alive, and highlightFields and refreshCaptcha return early when the referent they need is gone.
 * highlightFields drives the flow: it shows the error dialog, restarts captcha loading, then
 * paints the first view tagged with each bad field's name. Captcha loading tasks are added to the
 * inherited tasks set.
 */
package ru.melsatix.android.view.forms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.view.content.LinearLayoutWithTasks;

public class FormLayout extends LinearLayoutWithTasks {

    private WeakReference<Activity> weakActivity;

    private WeakReference<MainFragment> weakFragment;

    /**
     * Used by subclasses built for a fragment; the activity is read from the fragment's weak
     * activity reference at construction time, and a null fragment leaves weakActivity null so
     * highlightFields does nothing.
     */
    FormLayout(MainFragment fragment, Set<AsyncTask> tasks) {
        super(tasks);
        this.weakFragment = new WeakReference<>(fragment);
        if (fragment != null) this.weakActivity = new WeakReference<>(fragment.weakMainActivity.get());
    }

    /**
     * Without an Activity context weakActivity stays null; these Context constructors never set
     * weakFragment, so refreshCaptcha always returns at once for layouts built this way.
     */
    public FormLayout(Context context) {
        if (context instanceof Activity) {
            this.weakActivity = new WeakReference<Activity>((Activity) context);
        }
    }

    public FormLayout(Context context, AttributeSet attrs) {
        super(attrs);
        if (context instanceof Activity) {
            this.weakActivity = new WeakReference<Activity>((Activity) context);
        }
    }

    public FormLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(attrs, defStyleAttr);
        if (context instanceof Activity) {
            this.weakActivity = new WeakReference<Activity>((Activity) context);
        }
    }

    public void highlightFields(JSONArray notValidFields) {
        if (weakActivity == null || weakActivity.get() == null) return;
        if (notValidFields == null) return;

        // show error message
        DialogUtils.showFormFillingErrorMessagesDialog(weakActivity.get(), notValidFields);
        // The captcha is reloaded before the fields are painted, so a new image is requested along
        // with the error list.
        refreshCaptcha();

        for (int index = 0; index < notValidFields.length(); index++) {
            // optJSONObject yields null for entries that are not objects, and
            // setNotValidFieldBackgroundRed skips those.
            setNotValidFieldBackgroundRed(notValidFields.optJSONObject(index));
        }
    }

    void setNotValidFieldBackgroundRed(JSONObject fieldJSON) {
        if (fieldJSON == null) return;
        String field = fieldJSON.optString("field");
        // The JSON "field" value is used as a view tag; only the first matching view is painted
        // red, and any other view with the same tag keeps its background.
        List<View> views = ViewUtils.findViewWithTagRecursively(this, field);
        if (views == null || views.isEmpty()) return;
        views.get(0).setBackgroundColor(App.getContext().getResources().getColor(R.color.field_fill_error_background));
    }

    /**
     * Moves focus through each direct child in order and then clears it from the last one, so
     * every child that reacts to gaining or losing focus gets that event.
     */
    public void saveEnteredValues() {
        View lastSavedView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.requestFocus();
            lastSavedView = view;
        }
        if (lastSavedView != null) {
            lastSavedView.clearFocus();
        }
    }

    /**
     * Finds the first view tagged with the captcha tag string and, if it is an ImageView, starts a
     * task loading "/create-image" into it, recording the task in tasks.
     */
    void refreshCaptcha() {
        if (weakFragment == null || weakFragment.get() == null) return;
        try {
            // find image view with tag
            List<View> views = ViewUtils.findViewWithTagRecursively(this, App.getContext().getString(R.string.captcha_image_tag));

            if (views == null || views.isEmpty()) return;
            if (views.get(0) instanceof ImageView) {
                // From API 11 plain execute runs AsyncTasks one at a time, so the thread pool
                // executor keeps this load from queuing behind other tasks.
                if (Build.VERSION.SDK_INT >= 11) {
                    tasks.add(new TasksUtils.LoadImageByIdTask((ImageView) views.get(0), null, weakFragment.get())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/create-image"));
                } else {
                    tasks.add(new TasksUtils.LoadImageByIdTask((ImageView) views.get(0), null, weakFragment.get())
                            .execute("/create-image"));
                }
            }
        } catch (ClassCastException e) {
            // do nothing
        }
    }
}
