/*
 * Renders one management action for an ad as a clickable labelled button, configured from a
 * server-supplied JSON tool description. A click either runs the action at once or first shows a
 * dialog holding a SimpleDialogForm; the form's send button then runs the same action.
 * toolButtonClick picks the action from the tool's actionType. It can refresh the activity, open
 * an editor screen or the login screen, open a browser, or send the form to the server through
 * ApplyManageToolTask. Async tasks go into a set shared with the caller. The activity is only
 * weakly held.
 */
package ru.melsatix.android.view.content.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.create.EditPaperAdFilesActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.forms.SimpleDialogForm;

public class ManageAdTool extends TextView implements View.OnClickListener {

    private static final String ACTION_TYPE_LOGIN = "login";
    private static final String ACTION_TYPE_REFRESH = "refresh";
    private static final String ACTION_TYPE_EDIT = "edit";
    private static final String ACTION_TYPE_FREE = "free";
    private static final String ACTION_TYPE_NEED_CONFIRM = "needConfirm";
    private static final String ACTION_TYPE_TEXT_ONLY = "textOnly";
    private static final String ACTION_TYPE_SHOW_IN_BROWSER = "web";
    private static final String ACTION_TYPE_EDIT_PAPER_AD = "editPaperAd";
    private static final String JSON_FIELD_NAME_ACTION_TYPE = "actionType";
    private static final String JSON_FIELD_NAME_ICON_URL = "iconURL";
    /**
     * Value of the tool's "actionType" field, which selects the branch in toolButtonClick; a value
     * matching no constant runs no action, only the menu toggle and dialog cancel.
     */
    private String actionType;
    /**
     * Passed as the ad id extra to the editor screens, used as the request target by manageAd, and
     * opened as the browser address.
     */
    private String actionURL;
    /**
     * Started tasks are added here so whoever owns the set can track or cancel them; a null
     * argument falls back to a fresh synchronized set.
     */
    private Set<AsyncTask> tasks;
    /**
     * Weak so this view does not keep the activity alive; each entry point checks get() before
     * using it.
     */
    private WeakReference<MainActivity> weakActivity;
    private SimpleDialogForm dialogForm;
    private String title;
    /**
     * Built inside a runnable posted to the UI thread, so it stays null until that runs, or for
     * good if the activity was already gone.
     */
    private Dialog dialog;
    private Ad ad;

    /**
     * If fragment, tool or ad is null, it returns right after super, leaving a bare TextView with
     * no text, no listener and no form.
     */
    public ManageAdTool(MainFragment fragment, Set<AsyncTask> tasks, Ad ad, JSONObject tool) {
        super(App.getContext());
        if (fragment == null || tool == null || ad == null) {
            return;
        }
        this.weakActivity = fragment.weakMainActivity;
        this.tasks = (tasks == null) ? Collections.synchronizedSet(new HashSet<AsyncTask>()) : tasks;
        this.ad = ad;
        actionURL = tool.optString("actionUrl");
        actionType = tool.optString(JSON_FIELD_NAME_ACTION_TYPE);
        title = tool.optString("title");
        dialogForm = new SimpleDialogForm(fragment, tool, tasks);
        dialogForm.setCancelButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
        // Text-only tools just show information: the send button is hidden and cancel becomes a
        // close button.
        if (ACTION_TYPE_TEXT_ONLY.equals(actionType)) {
            dialogForm.hideSendButton();
            dialogForm.setCancelButtonText(App.getContext().getString(R.string.close_button_text));
        } else {
            // Login tools label the send button with the change-user string; every other type uses
            // the tool title.
            dialogForm.setSendButtonText(ACTION_TYPE_LOGIN.equals(actionType) ? App.getContext().getString(R.string.change_user_text) : title);
        }
        dialogForm.setSendButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending the form runs the same dispatch as a direct click; ApplyManageToolTask
                // later reads the filled values in onPreExecute.
                toolButtonClick(actionType);
            }
        });
        // The Dialog needs the activity as its context and is created on the UI thread; if the
        // activity is already collected, no dialog is ever made.
        if (weakActivity.get() != null) {
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new Dialog(weakActivity.get());
                    dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
                    dialog.setContentView(dialogForm);
                    dialog.setTitle(title);
                }
            });
        }

        // Zero width with weight 1 makes sibling tools in a horizontal LinearLayout share the row
        // equally.
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (ActivityShowHelper.isSmall() || ActivityShowHelper.isNormal()) {
            setGravity(Gravity.LEFT);
        }
        setBackgroundResource(R.drawable.image_button_background);
        setOnClickListener(this);
        setTextColor(Color.BLACK);

        setGravity(Gravity.CENTER);

        // A remote icon is loaded asynchronously and its task registered in tasks; the loader's
        // flags differ between small/normal screens and larger ones.
        if (StringUtils.isNotEmpty(tool.optString(JSON_FIELD_NAME_ICON_URL))) {

            this.tasks.add(new TasksUtils.LoadDrawableTask(this, !ActivityShowHelper.isSmall() && !ActivityShowHelper.isNormal(), false, false, ActivityShowHelper.isSmall() || ActivityShowHelper.isNormal(), fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tool.optString(JSON_FIELD_NAME_ICON_URL)));

        } else {

            // Without an icon URL, a bundled icon is picked: the refresh type first, then the
            // first keyword found in the upper-cased title, in the order written. A title holding
            // both the edit and the remove keyword gets the edit icon; no match leaves -1 and no
            // icon.
            int resId = -1;

            // Upper-casing (default locale) lets the keyword checks ignore the title's letter
            // case.
            String titleUpperCase = title.toUpperCase();

            if (ACTION_TYPE_REFRESH.equals(actionType)) {

                resId = R.drawable.ic_refresh;

            } else if (titleUpperCase.contains("ПРОДЛИТЬ")) {

                resId = R.drawable.ic_prolong_ad;

            } else if (titleUpperCase.contains("ПОДНЯТЬ")) {

                resId = R.drawable.ic_up_ad;

            } else if (titleUpperCase.contains("ВЫДЕЛИТЬ")) {

                resId = R.drawable.ic_styled_ad;

            } else if (titleUpperCase.contains("СНЯТЬ")) {

                resId = R.drawable.ic_take_off_ad;

            } else if (titleUpperCase.contains("РЕДАКТИРОВАТЬ") || titleUpperCase.contains("ДОПОЛНИТЬ")) {

                resId = R.drawable.ic_edit_ad;

            } else if (titleUpperCase.contains("УДАЛИТЬ")) {

                resId = R.drawable.ic_remove_ad;

            } else if (titleUpperCase.contains("ОПУБЛИКОВАТЬ"))  {

                resId = R.drawable.ic_publicate_ad;

            } else if (titleUpperCase.contains("ОПЛАТИТЬ"))  {

                resId = R.drawable.ic_pay_ad;

            }

            if (resId != -1) {
                // Small and normal screens place the icon left of the text, larger screens place
                // it above.
                if (ActivityShowHelper.isSmall() || ActivityShowHelper.isNormal()) {
                    setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                }
            }

        }

        // Small and normal screens show the full title at the large size; larger screens show a
        // shortened title at the small size.
        if (ActivityShowHelper.isSmall() || ActivityShowHelper.isNormal()) {
            setText(title);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_l));
        } else {
            // Removes the word together with the whitespace before it and after it, then swaps the
            // first occurrence of one verb for a shorter one; e.g. "Поднять объявление" becomes
            // "Поднять" and "Редактировать объявление" becomes "Изменить".
            Pattern emptyPattern = Pattern.compile("\\s+объявление\\s*");
            String shortTitle = emptyPattern.matcher(title).replaceAll("");
            emptyPattern = Pattern.compile("Редактировать");
            shortTitle = emptyPattern.matcher(shortTitle).replaceFirst("Изменить");

            setText(shortTitle);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_s));
        }

        setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
        setPadding(ViewShowHelper.OUT_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
    }

    /**
     * Does nothing if the activity is gone; otherwise runs the branch for actionType, then always
     * toggles the action bar drop-down and cancels an open form dialog.
     */
    private void toolButtonClick(String actionType) {
        if (weakActivity.get() == null) {
            return;
        }
        if (ACTION_TYPE_REFRESH.equals(actionType)) {

//  Обновляем объявление
            weakActivity.get().refresh();

        } else if (ACTION_TYPE_EDIT.equals(actionType)) {

            Report.sendAnalyticsEvent("select_content", "Ads", "Manage", title);
            // Wipes every value in that preferences file before the editor opens; commit writes
            // synchronously, so the clear is done before the activity starts.
            App.getContext().getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE).edit().clear().commit();
// Редактируем объявление
            Intent intent = new Intent(App.getContext(), CreateNewAdActivity.class).putExtra(App.getContext().getString(R.string.id_extra_name), actionURL).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The ad's rubric travels as a Parcelable extra next to the id taken from actionURL.
            intent.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) ad.rubric);
            // Started for result with REQUEST_CODE_SAVE_AD, so MainActivity receives the editor's
            // outcome.
            weakActivity.get().startActivityForResult(intent, MainActivity.REQUEST_CODE_SAVE_AD);

        } else if (ACTION_TYPE_EDIT_PAPER_AD.equals(actionType)) {

            App.getContext().getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE).edit().clear().commit();
            Report.sendAnalyticsEvent("select_content", "Ads", "Manage", title);
// Прикрепляем файл к объявлению
            Intent intent = new Intent(App.getContext(), EditPaperAdFilesActivity.class).putExtra(App.getContext().getString(R.string.id_extra_name), actionURL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the application context, which needs the NEW_TASK flag set above; no
            // result comes back.
            App.getContext().startActivity(intent);

        } else if (ACTION_TYPE_FREE.equals(actionType)) {

//  Бесплатно выполняем действие с объявлением
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on the task runs on the thread pool; older versions use plain
                // execute. The request goes out without confirmation.
                tasks.add(new ApplyManageToolTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
            } else {
                tasks.add(new ApplyManageToolTask().execute(new Void[0]));
            }

        } else if (ACTION_TYPE_NEED_CONFIRM.equals(actionType)) {

//  Выполняем действие с объявлением, только после подтверждения
            Dialog confirmBuyDialog = DialogUtils.getConfirmActionDialog(weakActivity.get(), new BaseListener() {
                @Override
                public void execute(Object object) {
                    // Runs only when the user accepts the confirm dialog, starting the same
                    // request as the free branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tasks.add(new ApplyManageToolTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
                    } else {
                        tasks.add(new ApplyManageToolTask().execute(new Void[0]));
                    }
                }
            }, null);
            // The helper may return null, and then nothing is shown; a failing show is reported
            // and answered with a generic error toast.
            if (confirmBuyDialog != null) {
                try {
                    confirmBuyDialog.show();
                } catch (Throwable e) {
                    Report.sendExceptionReport(e);
                    Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
                }

            }

        } else if (ACTION_TYPE_LOGIN.equals(actionType)) {

//  Изменяем аккаунт
            if (weakActivity.get() != null) {
                // Started for result with REQUEST_CODE_LOGIN_PAGE so MainActivity can react to the
                // account change.
                weakActivity.get().startActivityForResult(new Intent(weakActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
            }

        } else if (ACTION_TYPE_SHOW_IN_BROWSER.equals(actionType)) {

            // Appends the parameter with "?" or "&" depending on whether a query exists: "/ad"
            // becomes "/ad?registrationPoint=android", "/ad?id=5" becomes
            // "/ad?id=5&registrationPoint=android".
            String browserURL = actionURL + ((actionURL.contains("?")) ? "&" : "?") + "registrationPoint=android";
            // NEW_TASK is required when starting from the application context; NO_HISTORY keeps
            // the browser screen out of the back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    .setData(Uri.parse(browserURL));
            App.getContext().startActivity(intent);
        }

        // Runs after every branch, whichever action was taken; it toggles rather than explicitly
        // closes the menu.
        ActionbarLayout actionbarLayout = (ActionbarLayout) weakActivity.get().findViewById(R.id.actionbar);
        if (actionbarLayout != null) {
            actionbarLayout.toggleDropDownMenu();
        }

        // Closes the form dialog when the action came from its send button.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

    }

    /**
     * A form with fields to fill opens the dialog first and the action waits for send; an empty
     * form runs the action directly.
     */
    @Override
    public void onClick(View v) {

//  Если есть, что заполнять - сначала заполняем
        if (dialogForm != null && !dialogForm.isFormEmpty()) {
            dialog.show();
        } else {
            toolButtonClick(actionType);
        }

    }

    /**
     * Sends the form's values to actionURL off the UI thread, then on the UI thread broadcasts a
     * manage-ad event and either reports errors, highlights fields or confirms success.
     */
    private class ApplyManageToolTask extends AsyncTask<Void, Void, ServerResponse> {

        /**
         * Stays empty if onPreExecute has not filled it.
         */
        private String urlParamsString = "";

        @Override
        protected void onPreExecute() {
            // Read in onPreExecute because it runs on the UI thread, where the form's view state
            // can be accessed.
            urlParamsString = dialogForm.form.getURLParamsString("");
            super.onPreExecute();
        }

        @Override
        protected ServerResponse doInBackground(Void... unused) {
            return RequestsToServer.manageAd(actionURL, urlParamsString);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {

            // Results arriving after the activity is gone or finishing are dropped, with no
            // broadcast or toast.
            if (weakActivity.get() == null || weakActivity.get().isFinishing()) {
                return;
            }

            // Broadcast before the response is checked, so listeners are told even when the
            // request ended with an error.
            App.getContext().sendBroadcast(new Intent(App.getContext().getString(R.string.intent_filter_manage_ad)));

            // A true result from this check ends handling here.
            if (response.checkServerResponseWithShowToast(weakActivity.get())) {
                return;
            }

            Report.sendAnalyticsEvent("select_content", "Ads", "Manage", title);
            // A "messages" array means field-level feedback: the dialog reopens only for
            // CODE_FORM_FILLING_ERROR, but fields are highlighted either way; without it a success
            // toast is shown.
            JSONArray formRequestsArray = response.getResponseJSONArray("messages");
            if (formRequestsArray != null) {
                if (dialog != null && ServerResponse.CODE_FORM_FILLING_ERROR == response.code) {
                    dialog.show();
                }
                dialogForm.form.highlightFields(formRequestsArray);
            } else {
                Toast.makeText(App.getContext(), R.string.save_success_msg, Toast.LENGTH_SHORT).show();
            }

        }

    }

}
