/*
 * Shows the signed-in user's saved search filters as a list and lets the user apply, rename or
 * remove them. Each onResume starts LoadSavedFiltersTask, which fetches the filters from the
 * server, stores them in savedFiltersList and only then binds the list with this fragment as click
 * and long-click listener, so the handlers index into a filled list. A tap wipes locally stored
 * filters, reports the filter's use date to the server in the background and opens the ads desk
 * with the filter's URL parameters. A long tap opens a management dialog that leads to a rename or
 * remove dialog, whose tasks refresh the activity when they finish; every task handle is added to
 * the inherited tasks collection.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.adapters.list.SavedFiltersListAdapter;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.tasks.savedFilters.RemoveSavedFilterTask;
import ru.melsatix.android.controller.tasks.savedFilters.RenameSavedFilterTask;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.filters.SavedFiltersGroup;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.ViewShowHelper;

public class SavedFiltersListFragment extends MainFragment implements
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Filters from the last successful load; the adapter is built from this same list, so a row
     * position indexes it directly. Stays null until a load returns data.
     */
    private List<SavedFiltersGroup> savedFiltersList;

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.page_saved_filters, container, false);
    }

    /**
     * Left empty because loading happens in onResume, so the list is fetched again whenever the
     * fragment returns to the foreground, for example after a rename or remove triggers an
     * activity refresh.
     */
    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // executeOnExecutor exists only from API 11 (Honeycomb), so older devices fall back to
            // execute(); every task in this class is started the same way.
            tasks.add(new LoadSavedFiltersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            tasks.add(new LoadSavedFiltersTask().execute());
        }
    }

    /**
     * Order matters: the "shared_filters" preferences are cleared before the ads desk starts, the
     * use-date update runs in the background without delaying navigation, and the desk URI is
     * "/ads" followed by the stored urlParams, e.g. urlParams "?q=x" gives "/ads?q=x".
     * FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context
     * rather than an activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Report.sendAnalyticsEvent("search", "SavedFilters", "Using", "");
        // Clear local filters
        clearFiltersSharedPreferences();
        // Update the filter's last using date on the server
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The row id from SavedFiltersListAdapter is passed as the single Long parameter that
            // UpdateSavedFiltersUsingDate reads as params[0].
            tasks.add(new UpdateSavedFiltersUsingDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id));
        } else {
            tasks.add(new UpdateSavedFiltersUsingDate().execute(id));
        }
        // Open ads desk with the saved filter parameters
        App.getContext().startActivity(
                new Intent(App.getContext(), AdsDeskActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse("/ads" + savedFiltersList.get(position).urlParams))
        );
    }

    private void clearFiltersSharedPreferences() {
        // commit() writes synchronously on the calling thread, so the preferences are already
        // empty when onItemClick goes on to start the ads desk.
        getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
        // position and id are final so both button listeners can capture them; each button cancels
        // this dialog before opening its follow-up dialog.
        final Dialog dialog = new Dialog(weakMainActivity.get());
        dialog.setContentView(R.layout.dialog_manage_saved_filter);
        dialog.setTitle(App.getContext().getString(R.string.manage_saved_filters_title));
        dialog.findViewById(R.id.dialog_manage_saved_filters_rename).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        showRenameDialog(position, id);
                    }
                });
        dialog.findViewById(R.id.dialog_manage_saved_filters_remove).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        showRemoveDialog(id);
                    }
        });
        dialog.show();
        // Returning true consumes the long tap, so onItemClick is not also dispatched and the
        // filter is not applied.
        return true;
    }

    /**
     * The message is a TextView built in code and added to the template's
     * dialog_simple_template_layout after getConfirmActionDialog returns; its size comes from the
     * text_size_xl integer resource in sp.
     */
    private void showRemoveDialog(final long id) {
        // Show dialog to confirm action
        final TextView confirmShow = new TextView(App.getContext());
        // Set layout
        confirmShow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Set text
        confirmShow.setText(R.string.confirm_remove_saved_filters_msg);
        // Set font size
        confirmShow.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                App.getContext().getResources().getInteger(R.integer.text_size_xl));
        // Add padding
        confirmShow.setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
        // Show dialog
        final Dialog dialog = DialogUtils.getConfirmActionDialog(weakMainActivity.get(), new BaseListener() {
            @Override
            public void execute(Object result) {
                // The task receives only a weak reference to the fragment, so a pending request
                // does not keep a destroyed fragment in memory.
                final WeakReference referenceToFragment = new WeakReference<>(SavedFiltersListFragment.this);
                final BaseListener listener = new BaseListener() {
                    @Override
                    public void execute(Object activityReference) {
                        // The activity may have been collected while the request ran, so refresh()
                        // is called only when it still exists.
                        if (weakMainActivity.get() != null) {
                            weakMainActivity.get().refresh();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tasks.add(new RemoveSavedFilterTask(id, referenceToFragment, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    tasks.add(new RemoveSavedFilterTask(id, referenceToFragment, listener)
                            .execute());
                }
            }
        }, null, App.getContext().getString(R.string.confirm_remove_saved_filters_title), R.string.delete_button_text, R.string.cancel_button_text, null);
        ((ViewGroup) dialog.findViewById(R.id.dialog_simple_template_layout)).addView(confirmShow);
        // Shown only after the message view has been added, so the dialog appears complete.
        dialog.show();
    }

    /**
     * The save-filter dialog is pre-filled with the name and subscribeType of the row at position,
     * read from savedFiltersList.
     */
    private void showRenameDialog(int position, final long id) {
        final Dialog dialog = DialogUtils.getSaveFilterDialog(weakMainActivity.get(),
                savedFiltersList.get(position).name,
                savedFiltersList.get(position).subscribeType);
        dialog.findViewById(R.id.send_form_and_cancel_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = ((EditText) dialog.findViewById(R.id.dialog_save_filters_name))
                        .getText().toString();
                // The spinner's selected item id is turned into a string by concatenation with "",
                // e.g. id 2 becomes "2"; it travels as the task's execute parameter while name and
                // id go to the constructor.
                final String subscribeType = "" + ((Spinner) dialog.findViewById(R.id.dialog_save_filters_subscribe_type))
                        .getSelectedItemId();
                final WeakReference referenceToFragment = new WeakReference<>(SavedFiltersListFragment.this);
                final BaseListener listener = new BaseListener() {
                    @Override
                    public void execute(Object result) {
                        if (weakMainActivity.get() != null) {
                            weakMainActivity.get().refresh();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tasks.add(new RenameSavedFilterTask(name, id, referenceToFragment, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subscribeType));
                } else {
                    tasks.add(new RenameSavedFilterTask(name, id, referenceToFragment, listener)
                            .execute(subscribeType));
                }
            }
        });
        dialog.show();
    }

    @Override
    public String toString() {
        return "SavedFiltersListFragment{" +
                "savedFiltersList=" + savedFiltersList +
                '}';
    }

    /**
     * Shows the progress dialog before the request and hides it afterwards; both UI steps return
     * early when TasksUtils reports the fragment can no longer run them, while the network call
     * runs off the main thread in doInBackground.
     */
    private class LoadSavedFiltersTask extends AsyncTask<Void, Void, ServerResponse> {
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(SavedFiltersListFragment.this))
                return;
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            // Load saved filters
            return RequestsToServer.loadSavedFilters();
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            if (TasksUtils.testPreAndPostCantRun(SavedFiltersListFragment.this))
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();

            // Checks run in order: a not-logged code opens LoginActivity for a result, then the
            // toast-showing check, and only then the success branch that fills the list.
            if (ServerResponse.CODE_NOT_LOGGED == result.code) {
                weakMainActivity.get().startActivityForResult(
                        new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
            } else if (result.checkServerResponseWithShowToast(weakMainActivity.get())) {
                result.checkServerResponseWithShowToast(weakMainActivity.get());
            } else if (ServerResponse.CODE_SUCCESS == result.code) {
                // Both a response without data and a parsed list that is empty show the empty text
                // and hide the list.
                if(!result.hasData()) {
                    mainView.findViewById(R.id.page_saved_filters_empty_text).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.page_saved_filters_list).setVisibility(View.GONE);
                } else {
                    // Each load replaces the list and builds a new adapter, so a refresh after
                    // rename or remove shows the server's current state.
                    savedFiltersList = JsonParser.parseSavedFiltersGroups(result.data
                            .optJSONArray("savedFilters"));
                    if (savedFiltersList.isEmpty()) {
                        mainView.findViewById(R.id.page_saved_filters_empty_text).setVisibility(View.VISIBLE);
                        mainView.findViewById(R.id.page_saved_filters_list).setVisibility(View.GONE);
                    } else {
                        mainView.findViewById(R.id.page_saved_filters_empty_text).setVisibility(View.GONE);
                        mainView.findViewById(R.id.page_saved_filters_list).setVisibility(View.VISIBLE);
                        final ListView list = (ListView) mainView.findViewById(R.id.page_saved_filters_list);
                        list.setAdapter(new SavedFiltersListAdapter(savedFiltersList));
                        list.setOnItemClickListener(SavedFiltersListFragment.this);
                        list.setOnItemLongClickListener(SavedFiltersListFragment.this);
                    }
                }
            }
        }
    }

    /**
     * Runs without a UI step: failures are only sent as analytics events and nothing is shown to
     * the user.
     */
    private class UpdateSavedFiltersUsingDate extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            // Guards against execution without an id, which would otherwise make params[0] throw.
            if (null == params || 0 == params.length) {
                Report.sendAnalyticsEvent("Error", "Update saved filters using date", "id not found");
                return null;
            }
            final long id = params[0];
            final ServerResponse result = RequestsToServer.updateSavedFiltersUsingDate(id);
            if (result.isErrorResponse()) {
                Report.sendAnalyticsEvent("Error", "Update saved filters using date", "Response error code - " +
                        result.code);
            }
            return null;
        }
    }
}
