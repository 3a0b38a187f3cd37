/*
 * Splash screen that shows startup dialogs, runs background work, and then hands off to the first
 * real screen. onCreate may show the update-changes dialog and the rating prompt, and it starts an
 * update check and the cleanup of old saved ads. Each onResume starts a task that preloads the top
 * rubrics list on wide layouts. When that task finishes, startNextActivity waits until every
 * visible dialog is cancelled before launching the next activity. All tasks go into one
 * synchronized set, which onStop closes together.
 */
package ru.melsatix.android.controller.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public class StartScreenActivity extends Activity
{
    /**
     * Synchronized because tasks add to it from their start calls and from onResume, while onStop
     * passes it to TasksUtils.closeTasksList.
     */
    protected Set<AsyncTask> tasks;

    /**
     * A null field means that dialog is not in use, and every access checks for it; rattingDialog
     * is created only when the prompt conditions in showPromptRatting hold.
     */
    private Dialog changesDialog;
    private Dialog rattingDialog;
    private AlertDialog hasUpdatesDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_start_screen);

        if (Build.VERSION.SDK_INT <= 8)
            System.setProperty("http.keepAlive", "false");

        tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());

        changesDialog = DialogUtils.getStartupUpdateChangesDialog(this, false);
        hasUpdatesDialog = DialogUtils.getHasUpdatesDialog(this);
        if (changesDialog != null)
        {
            // Cancelling the changes dialog records the running version as seen; showPromptRatting
            // and startNextActivity may later replace this listener with ones that also do that.
            changesDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    markChangeDialogShowing();
                }
            });
            changesDialog.show();
        }

        // Must follow changesDialog.show(), because showPromptRatting checks whether the changes
        // dialog is showing before it decides to queue the rating dialog behind it.
        showPromptRatting();

        new CheckHasUpdatesAndShowDialogTask(this).start(tasks);
        new TasksUtils.RemoveOldSavedAdsTask().start(tasks);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // cancel() rather than dismiss() also fires any cancel listener that startNextActivity
        // attached, so a pending hand-off goes ahead.
        if (hasUpdatesDialog != null && hasUpdatesDialog.isShowing())
            hasUpdatesDialog.cancel();

        // From Honeycomb on, execute() runs tasks one after another, so the thread-pool executor
        // lets this load run alongside the update check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tasks.add(new StartMainActivityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        else
            tasks.add(new StartMainActivityTask().execute());
    }

    /**
     * Adds a comma and the running version name to the stored ignore list, and commit() writes it
     * synchronously.
     */
    private static void markChangeDialogShowing()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        sharedPreferences.edit().putString(App.getContext()
                                                   .getString(R.string.setting_update_changes_versions_ignore),
                                           sharedPreferences.getString(App.getContext()
                                                                       .getString(R.string.setting_update_changes_versions_ignore),
                                                                       "") + "," + App.getThisVersionName()).commit();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TasksUtils.closeTasksList(tasks);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels dialogs still attached to the activity and nulls the fields, so that later null
        // checks treat them as gone.
        if (changesDialog != null)
        {
            changesDialog.cancel();
            changesDialog = null;
        }

        if (rattingDialog != null)
        {
            rattingDialog.cancel();
            rattingDialog = null;
        }
    }

    /**
     * On every launch this stores the incremented launch count and the install date. The date
     * defaults to now on the first launch and is written back, so later launches measure from that
     * first one. A stored install date of -1 keeps the prompt from showing.
     */
    private void showPromptRatting()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int countLaunchApp = sharedPreferences.getInt(App.getContext()
                                                              .getString(R.string.setting_launch_app_count), 0);
        long installDateInMillis = sharedPreferences.getLong(App.getContext()
                                                                     .getString(R.string.setting_install_date),
                                                             Calendar.getInstance()
                                                                     .getTimeInMillis());

        if (sharedPreferences.getBoolean(App.getContext().getString(R.string.setting_show_ratting_prompt), true) &&
                    countLaunchApp > Settings.LAUNCHES_UNTIL_PROMPT &&
                    installDateInMillis != -1 &&
                    Calendar.getInstance().getTimeInMillis() - installDateInMillis > Settings.DAYS_UNTIL_PROMPT)
        {
            rattingDialog = DialogUtils.getRattingPromptDialog(this);

            // While the changes dialog is up, the rating dialog waits for it to be cancelled; the
            // new listener replaces the one from onCreate, so it records the version as well.
            if (changesDialog != null && changesDialog.isShowing())
            {
                changesDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        markChangeDialogShowing();
                        try
                        {
                            rattingDialog.show();
                        }
                        catch (Throwable throwable)
                        {
                            Report.sendExceptionReport(throwable);
                        }
                    }
                });
            }
            else if (rattingDialog != null)
            {
                rattingDialog.show();
            }
        }
        // The check above used the count before this launch: a stored 3 is compared as 3, and then
        // 4 is written.
        editor.putInt(App.getContext().getString(R.string.setting_launch_app_count), ++countLaunchApp);
        editor.putLong(App.getContext().getString(R.string.setting_install_date), installDateInMillis);
        editor.commit();
    }

    /**
     * Launches the next screen only when no dialog is showing. Each visible dialog gets a cancel
     * listener that calls this method again with the same response, so the dialogs are waited out
     * one at a time in the order changes, rating, update. A null response opens TopRubricsActivity
     * on wide layouts and FirstNotTabletActivity otherwise. A non-null response goes to
     * TopRubricsActivity with its error code and data as extras.
     */
    void startNextActivity(final ServerResponse response)
    {
        if (changesDialog != null && changesDialog.isShowing())
        {
            changesDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    markChangeDialogShowing();
                    // A rating dialog held back behind the changes dialog is shown here; the
                    // recursive call then sees it showing and waits for its cancel too.
                    if (rattingDialog != null && !rattingDialog.isShowing())
                    {
                        try
                        {
                            rattingDialog.show();
                        }
                        catch (Throwable throwable)
                        {
                            Report.sendExceptionReport(throwable);
                        }
                    }
                    startNextActivity(response);
                }
            });
            return;
        }
        if (rattingDialog != null && rattingDialog.isShowing())
        {
            rattingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    startNextActivity(response);
                }
            });
            return;
        }
        if (hasUpdatesDialog != null && hasUpdatesDialog.isShowing())
        {
            hasUpdatesDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    startNextActivity(response);
                }
            });
            return;
        }

        if (response == null)
        {
            finish();
            App.getContext().startActivity(new Intent(App.getContext(),
                                                      ActivityShowHelper.isXlargeOrLargeLandscape() ?
                                                              TopRubricsActivity.class :
                                                              FirstNotTabletActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else
        {
            Intent intent = new Intent(App.getContext(), TopRubricsActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (response.isErrorResponse())
                intent.putExtra(App.getContext().getString(R.string.code_extra_name), response.code);
            if (response.hasData())
                intent.putExtra(App.getContext().getString(R.string.data_extra_name), response.data.toString());
            App.getContext().startActivity(intent);
            finish();
        }
    }


    /**
     * Shows hasUpdatesDialog when the server reports a newer version code. It returns early once
     * the weakly held activity is gone or finishing, and it reads the outer activity's dialog
     * fields.
     */
    private class CheckHasUpdatesAndShowDialogTask extends TasksUtils.CheckHasUpdatesTask
    {
        private final WeakReference<? extends Activity> weakActivity;

        private CheckHasUpdatesAndShowDialogTask(final Activity activity)
        {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void postExecute(ServerResponse response)
        {
            if (weakActivity.get() == null || weakActivity.get().isFinishing())
                return;
            if (!response.isErrorResponse() && response.hasData())
            {
                // Offered only when this launch created neither the changes dialog nor the rating
                // dialog.
                if (rattingDialog == null &&
                            changesDialog == null &&
                            hasUpdatesDialog != null)
                {
                    try
                    {
                        int currentVersionCode = getThisVersionCode();
                        SharedPreferences sharedPreferences =
                                PreferenceManager.getDefaultSharedPreferences(App.getContext());
                        long lastShowTime =
                                sharedPreferences.getLong(App.getContext().getString(R.string.preference_last_has_updates_dialog_showing_time),
                                                          0);

                        // The version code must be positive and below the server's, the user
                        // setting must be on (default true), and more than 5*60*60*1000 =
                        // 18,000,000 ms (five hours) must have passed since the last showing. The
                        // time is stored even if show() throws.
                        if (currentVersionCode > 0
                                    && currentVersionCode < getCurrentVersionCode(response)
                                    && sharedPreferences.getBoolean(App.getContext()
                                                                            .getString(R.string.setting_check_has_updates),
                                                                    true)
                                    && System.currentTimeMillis() - lastShowTime > 5*60*60*1000)
                        {
                            try
                            {
                                hasUpdatesDialog.show();
                            }
                            catch (Throwable throwable)
                            {
                                Report.sendExceptionReport(throwable);
                            }
                            sharedPreferences.edit()
                                    .putLong(App.getContext()
                                                     .getString(R.string.preference_last_has_updates_dialog_showing_time),
                                             System.currentTimeMillis()).commit();
                        }
                    }
                    catch (Throwable throwable)
                    {
                        Report.sendExceptionReport(throwable);
                    }
                }
            }
        }
    }


    /**
     * Loads the top rubrics only on wide layouts; elsewhere it returns null at once, which
     * startNextActivity treats as the narrow-layout path.
     */
    private class StartMainActivityTask extends AsyncTask<Void, Void, ServerResponse>
    {
        public StartMainActivityTask()
        {
            super();
        }

        @Override
        protected ServerResponse doInBackground(Void... params)
        {
            ServerResponse response = null;
            if (ActivityShowHelper.isXlargeOrLargeLandscape())
            {
                response = RequestsToServer.loadTopRubricsList();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ServerResponse response)
        {
            // Once the activity is finishing, for example after an earlier task has already handed
            // off, the result is dropped.
            if (isFinishing())
                return;

            startNextActivity(response);
        }
    }
}
