/*
 * Renames a saved filter on the server in a background thread and logs the result to analytics;
 * the dialog and success callback come from the base class.
 */
package ru.melsatix.android.controller.tasks.savedFilters;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public class RenameSavedFilterTask
    extends BaseSavedFiltersTask {

    private final String newName;
    private final long id;

    public RenameSavedFilterTask(String newName, long id, WeakReference<MainFragment> fragment, BaseListener listener) {
        super(fragment, listener);
        this.newName = newName;
        this.id = id;
    }

    @Override
    protected ServerResponse doInBackground(String... params) {
        // The first execute argument is forwarded as the third request parameter, and "0" is sent
        // when there is none. For example, execute() sends "0" and execute("1") sends "1".
        ServerResponse response = RequestsToServer.renameSavedFilters(newName, id, params.length > 0 ? params[0] : "0");
        Report.sendAnalyticsEvent("search",
                "SavedFilters",
                "Rename", String.valueOf(response.code));
        return response;
    }
}
