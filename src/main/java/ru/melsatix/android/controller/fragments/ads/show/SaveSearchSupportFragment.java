/*
 * Adds saving and removing of the current ad search filters to an ads list screen, through two
 * action-bar buttons that are swapped against each other. savedFiltersGroup records the saved
 * group the server reports for the current filters: while it is null the save button is shown,
 * otherwise the remove button. saveFilters collects a name and a subscription choice in a dialog
 * and sends them with SaveFiltersGroupTask. updateSavedFiltersState asks the server whether the
 * filters are already saved, and removeSavedFilters asks for confirmation and then deletes the
 * group. Subclasses supply the filters, rubric and rubric name that these requests use.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.tasks.savedFilters.RemoveSavedFilterTask;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.filters.SavedFiltersGroup;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.RecordedTask;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;

public abstract class SaveSearchSupportFragment extends BaseAdsListFragment {
    /**
     * Saved group matching the current filters, or null when none is known; its id is what the
     * removal request sends.
     */
    private SavedFiltersGroup savedFiltersGroup;


    @Override
    protected void onActionBarCreated(ActionbarLayout actionbarLayout, BottomActionBarLayout bottomActionbarLayout) {
        super.onActionBarCreated(actionbarLayout, bottomActionbarLayout);

        actionbarLayout.addItem(R.drawable.ic_actionbar_add_to_favorites, R.id.actionbar_item_save_filters);
        actionbarLayout.addItem(R.drawable.ic_actionbar_remove_from_favorites, R.id.actionbar_item_remove_saved_filters);

        // The remove button starts hidden and is shown only after the server reports a saved
        // group.
        actionbarLayout.findViewById(R.id.actionbar_item_remove_saved_filters).setVisibility(View.GONE);
    }


    @Override
    public void onActionItemClick(View v) {
        // Both handlers need the activity for their dialogs, so nothing is done once it is gone.
        if (weakMainActivity.get() == null) return;

        switch (v.getId()) {
            case R.id.actionbar_item_save_filters:
                saveFilters();
                break;
            case R.id.actionbar_item_remove_saved_filters:
                removeSavedFilters();
                break;
            default:
                super.onActionItemClick(v);
                break;
        }
    }

    /**
     * Called inside the tasks' doInBackground, as getRubric is, so implementations run on a
     * background thread.
     */
    abstract List<AdsFilter> getFiltersToSave();

    /**
     * Called on the UI thread to label the save dialog.
     */
    abstract String getFullRubricName();

    abstract Rubric getRubric();


    public void saveFilters() {
        // The dialog is built with the full rubric name; its confirm button is wired below to
        // start the save.
        final Dialog dialog = DialogUtils.getSaveFilterDialog(weakMainActivity.get(), getFullRubricName(), 1);
        dialog.findViewById(R.id.send_form_and_cancel_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filtersName = ((EditText) dialog.findViewById(R.id.dialog_save_filters_name)).getText().toString();
                // The spinner's selected item id is sent as a string, so id 2 becomes "2", because
                // the task takes String parameters.
                String filtersSubscribeId = "" + ((Spinner) dialog.findViewById(R.id.dialog_save_filters_subscribe_type)).getSelectedItemId();
                // From Honeycomb on, the task runs on the thread pool so it does not queue behind
                // other AsyncTasks on the default serial executor. The returned task is kept in
                // tasks either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tasks.add(new SaveFiltersGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filtersName, filtersSubscribeId));
                } else {
                    tasks.add(new SaveFiltersGroupTask().execute(filtersName, filtersSubscribeId));
                }

                // Closed after the task is started; the check avoids cancelling a dialog that is
                // already dismissed.
                if (dialog.isShowing()) dialog.cancel();
            }
        });
        dialog.show();
    }


    @Override
    public String toString() {
        return "SaveSearchSupportFragment{" +
                "savedFiltersGroup=" + savedFiltersGroup +
                '}';
    }

    /**
     * Sends the filters under the chosen name and subscription type. It then maps the server's
     * result code to the login screen, an error dialog or toast, or a switch to the remove button.
     */
    private class SaveFiltersGroupTask extends AsyncTask<String, Void, ServerResponse> {
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(SaveSearchSupportFragment.this))
                return;

            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected ServerResponse doInBackground(String... param) {
            return RequestsToServer.createSavedFilters(getFiltersToSave(), getRubric(), param[0], param[1]);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {

            // The analytics event comes before the lifecycle check, so it is sent even when the
            // screen can no longer be updated.
            Report.sendAnalyticsEvent("search", "SavedFilters", "Create", String.valueOf(result.code));

            if (TasksUtils.testPreAndPostCantRun(SaveSearchSupportFragment.this))
                return;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();

            if (ServerResponse.CODE_NOT_LOGGED == result.code) {
                Intent loginActivity = new Intent(weakMainActivity.get(), LoginActivity.class);
                // A save without a session opens the login screen for a result; the save is not
                // retried here.
                weakMainActivity.get().startActivityForResult(loginActivity, MainActivity.REQUEST_CODE_LOGIN_PAGE);
            } else if (ServerResponse.CODE_FORM_FILLING_ERROR == result.code) {
                // Without a messages array, a generic error toast is shown instead of the messages
                // dialog.
                if (!result.data.has("messages")) {
                    Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.showFormFillingErrorMessagesDialog(weakMainActivity.get(), result.getResponseJSONArray("messages"));
                }
            } else if (ServerResponse.CODE_SUCCESS == result.code) {
                // A success may still carry messages, which are then shown in place of the success
                // toast.
                if (!result.data.has("messages"))
                    Toast.makeText(App.getContext(), R.string.saved_filters_create_success, Toast.LENGTH_SHORT).show();
                else
                    DialogUtils.showFormFillingErrorMessagesDialog(weakMainActivity.get(), result.getResponseJSONArray("messages"));

                if (result.hasData()) {
                    // Only a parsed group swaps the buttons; a success without a group leaves the
                    // save button showing.
                    savedFiltersGroup = JsonParser.parseSavedFiltersGroup(result.data.optJSONObject("savedFiltersGroup"));
                    if (savedFiltersGroup != null) {
                        actionbarLayout.findViewById(R.id.actionbar_item_save_filters).setVisibility(View.GONE);
                        actionbarLayout.findViewById(R.id.actionbar_item_remove_saved_filters).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any other code goes through the general server-response toast check.
                result.checkServerResponseWithShowToast(weakMainActivity.get());
            }
        }
    }

    /**
     * Asks the server whether the current filters match a saved group, and sets the buttons to
     * match.
     */
    void updateSavedFiltersState() {
        new CheckSavedFiltersExistsTask().start(tasks);
    }

    private class CheckSavedFiltersExistsTask extends RecordedTask<Void, Void, ServerResponse> {

        @Override
        protected ServerResponse doInBackground(Void... param) {
            return RequestsToServer.checkSavedFiltersExists(getFiltersToSave());
        }

        @Override
        protected void postExecute(ServerResponse result) {
            // On an error response the current state and buttons are kept as they are.
            if (TasksUtils.testPreAndPostCantRun(SaveSearchSupportFragment.this) || result.isErrorResponse())
                return;

            if (result.hasData()) {
                savedFiltersGroup = JsonParser.parseSavedFiltersGroup(result.data.optJSONObject("savedFiltersGroup"));
                if (savedFiltersGroup != null) {
                    actionbarLayout.findViewById(R.id.actionbar_item_save_filters).setVisibility(View.GONE);
                    actionbarLayout.findViewById(R.id.actionbar_item_remove_saved_filters).setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Reached when there is no data or no group parses from it: the state is reset and the
            // save button restored.
            savedFiltersGroup = null;
            actionbarLayout.findViewById(R.id.actionbar_item_remove_saved_filters).setVisibility(View.GONE);
            actionbarLayout.findViewById(R.id.actionbar_item_save_filters).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Диалог, подтверждающий удаление сохранённых фильтров
     */
    void removeSavedFilters() {
        // Nothing can be removed without a known group id.
        if (savedFiltersGroup == null) return;

        Dialog dialog = DialogUtils.getConfirmActionDialog(weakMainActivity.get(), new BaseListener() {
            @Override
            public void execute(Object object) {
                // RemoveSavedFilterTask gets the group id, the fragment as a WeakReference, and a
                // listener that clears the saved group and swaps the buttons back.
                WeakReference weakFragment = new WeakReference<>(SaveSearchSupportFragment.this);
                BaseListener listener = new BaseListener() {
                    @Override
                    public void execute(Object object) {
                        savedFiltersGroup = null;
                        actionbarLayout.findViewById(R.id.actionbar_item_remove_saved_filters).setVisibility(View.GONE);
                        actionbarLayout.findViewById(R.id.actionbar_item_save_filters).setVisibility(View.VISIBLE);
                    }
                };
                // Checked again because the group may have been cleared, for example by
                // CheckSavedFiltersExistsTask, while the confirmation dialog was open.
                if (savedFiltersGroup != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tasks.add(new RemoveSavedFilterTask(savedFiltersGroup.id, weakFragment, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                    } else {
                        tasks.add(new RemoveSavedFilterTask(savedFiltersGroup.id, weakFragment, listener).execute());
                    }
                }
            }
        }, null, App.getContext().getString(R.string.confirm_remove_saved_filters_title), R.string.delete_button_text, R.string.cancel_button_text, null);
        dialog.show();
    }
}
