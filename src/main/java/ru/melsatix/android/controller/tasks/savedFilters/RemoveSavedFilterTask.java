/*
 * Deletes the saved filter with the given id on the server in a background thread, relying on the
 * base class for the progress dialog and success callback.
 */
package ru.melsatix.android.controller.tasks.savedFilters;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public class RemoveSavedFilterTask
        extends BaseSavedFiltersTask {

    private final long id;

    public RemoveSavedFilterTask(long id, WeakReference<MainFragment> fragment, BaseListener listener) {
        super(fragment, listener);
        this.id = id;
    }

    @Override
    protected ServerResponse doInBackground(String... params) {
        ServerResponse response = RequestsToServer.removeSavedFilters(id);
        // Records the removal in analytics with the response code as the label, whatever the
        // outcome.
        Report.sendAnalyticsEvent("search",
                "SavedFilters",
                "Remove", String.valueOf(response.code));
        return response;
    }
}
