/*
 * Shows a progress bar before the login-check request starts, unless TasksUtils reports that the
 * fragment can no longer be updated.
 */
package ru.melsatix.android.controller.tasks;

import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.TasksUtils;

public abstract class CheckUserLoggedWithProgressDialog
        extends BaseCheckUserLoggedTask {

    protected final ProgressBar progressBar;
    /**
     * Held weakly so that a running task does not keep a closed fragment alive.
     */
    private final WeakReference<MainFragment> weakFragment;

    protected CheckUserLoggedWithProgressDialog(ProgressBar progressBar, MainFragment fragment) {
        this.progressBar = progressBar;
        weakFragment = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
        if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
        // A failure while showing the bar is reported instead of crashing the task.
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            Report.sendExceptionReport(ex);
        }
    }
}
