/*
 * Shared base for saved-filter server tasks. The activity's progress dialog is shown while the
 * request runs and hidden afterwards. ServerResponse then shows any server message, and the
 * success listener runs only when that check passes. Subclasses supply doInBackground, and the UI
 * objects are held weakly so they can close mid-request.
 */
package ru.melsatix.android.controller.tasks.savedFilters;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.ServerResponse;

public abstract class BaseSavedFiltersTask
        extends AsyncTask<String, Void, ServerResponse> {

    protected final WeakReference<MainFragment> weakFragment;
    protected final WeakReference<MainActivity> weakActivity;
    private final BaseListener successListener;

    protected BaseSavedFiltersTask(WeakReference<MainFragment> weakFragment, BaseListener listener) {
        this.weakFragment = weakFragment;
        successListener = listener;
        // The activity reference is taken once, here, from the fragment. If the fragment is
        // already gone, it stays null and both UI callbacks do nothing.
        if (weakFragment.get() != null)
            weakActivity = weakFragment.get().weakMainActivity;
        else
            weakActivity = null;
    }

    @Override
    protected void onPreExecute() {
        if (weakActivity != null && weakActivity.get() != null) {
            if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
            weakActivity.get().getProgressDialog().show();
        }
    }

    @Override
    protected void onPostExecute(ServerResponse serverResponse) {
        if (weakActivity != null) {
            if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
            // The dialog is cancelled before the response check, so it is closed before any server
            // message appears.
            if (weakActivity.get() != null)
                weakActivity.get().getProgressDialog().cancel();
            // Проверяем и показываем сообщения, полученные от сервера (уведомления об ошибках и проч.)
            if (serverResponse.checkServerResponseWithShowToast(weakActivity.get())) return;
            // Reached only when the response check passed; the listener gets null because no data
            // is handed on.
            if (successListener != null)
                successListener.execute(null);
        }
    }
}
