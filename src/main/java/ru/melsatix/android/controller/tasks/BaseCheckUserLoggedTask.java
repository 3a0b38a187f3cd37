/*
 * Runs RequestsToServer.checkUserLogged on a background thread and leaves the returned
 * ServerResponse to a subclass's main-thread callback.
 */
package ru.melsatix.android.controller.tasks;

import android.os.AsyncTask;

import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public abstract class BaseCheckUserLoggedTask
        extends AsyncTask<Void, Void, ServerResponse> {
    @Override
    protected ServerResponse doInBackground(Void... params) {
        return RequestsToServer.checkUserLogged();
    }
}
