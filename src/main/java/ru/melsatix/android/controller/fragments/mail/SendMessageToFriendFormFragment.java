/*
 * Shows the send-to-friend form by starting a background task on each resume. When no fields were
 * supplied, the task fetches the form description from the server, and that data goes through
 * initFormData. The result code then depends only on whether adId is set, and on success the UI
 * thread builds the form.
 */
package ru.melsatix.android.controller.fragments.mail;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public class SendMessageToFriendFormFragment extends BaseSendMessageFragment {

	// -------------------------------------------------------------------
	// Overridden methods and callback methods
	// -------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 11) {
			tasks.add((InitFragmentTask) new InitFragmentTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR));
		} else {
			tasks.add((InitFragmentTask) new InitFragmentTask().execute());
		}
	}

	// CLASSES
	// TASKS

	// INNER OR EXTERNAL

	private class InitFragmentTask extends AsyncTask<Void, Void, ServerResponse> {
		/**
		 * <br>UI Thread<br>
		 */
		@Override
		protected void onPreExecute() {
			if (TasksUtils.testPreAndPostCantRun(SendMessageToFriendFormFragment.this)) {
				return;
			}
			loadingProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * <br>Not UI Thread<br>
		 */
		@Override
		protected ServerResponse doInBackground(Void... params) {
			ServerResponse serverResponse;
			// A form already read from the intent or from saved state skips the request. An error
			// or empty reply is returned as it is, so onPostExecute passes it to
			// checkServerResponseWithShowToast.
			if (fields == null || fields.isEmpty()) {
				serverResponse = RequestsToServer.loadSendMessageToFriendForm();
				if (serverResponse.isErrorResponse() || !serverResponse.hasData()) {
					return serverResponse;
				}
				initFormData(serverResponse.data);
			}
			// The code is 100 when adId is non-empty and 900 otherwise; onPostExecute builds the
			// form only when the code equals CODE_SUCCESS.
			if (StringUtils.isNotEmpty(adId)) {
				serverResponse = new ServerResponse(100);
			} else {
				serverResponse = new ServerResponse(900);
			}
			return serverResponse;
		}

		/**
		 * <br>UI Thread<br>
		 */
		@Override
		protected void onPostExecute(ServerResponse serverResponse) {
			if (TasksUtils.testPreAndPostCantRun(SendMessageToFriendFormFragment.this)) {
				return;
			}
			if (ServerResponse.CODE_SUCCESS == serverResponse.code) {
				SendMessageToFriendFormFragment.this.initForm();
			} else {
				serverResponse.checkServerResponseWithShowToast(weakMainActivity.get());
			}
			loadingProgress.setVisibility(View.GONE);
		}
	}

}
