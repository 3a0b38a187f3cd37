/*
 * Shared logic for pages that show a server-described message form and submit it. The form data
 * (fields, title, action URL, login flag) comes from a JSON string in the activity intent or from
 * saved instance state. Subclasses decide when initForm builds the SimpleForm view, and its submit
 * button runs SendMailTask in the background. A success is broadcast, and the receiver registered
 * between onResume and onPause answers it with a back press. canSend and the disabled button stop
 * the submit button from starting a second request while one runs.
 */
package ru.melsatix.android.controller.fragments.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.forms.SimpleForm;
import ru.melsatix.android.view.forms.simple.SimpleFormCaptcha;

abstract class BaseSendMessageFragment extends MainFragment {

	// -------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------

	String adId;
	/**
	 * Null until initFormData or a saved state fills it; subclasses treat null or empty as a form
	 * that is not loaded yet.
	 */
	ArrayList<SimpleFormField> fields;
	String title;
	String url;
	boolean needLogin;
	/**
	 * Cleared in SendMailTask.onPreExecute and set again in onPostExecute, so submit clicks during
	 * a request are ignored.
	 */
	private boolean canSend = true;

	// ============= Views From Layout =====================

	protected SimpleForm formLayout;

	// ============= Listeners =====================

	private final BroadcastReceiver successMsgSendListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only while the activity exists and the fragment is attached, so a success
			// broadcast ends in a back press on the activity.
			if (weakMainActivity.get() == null || isDetached()) {
				return;
			}
			weakMainActivity.get().onBackPressed();
		}
	};

	// -------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------

	protected BaseSendMessageFragment() {
	}

	// -------------------------------------------------------------------
	// Overridden methods and callback methods
	// -------------------------------------------------------------------

	@Override
	public View getMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.page_send_message_to_author, container, false);
	}

	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		if (weakMainActivity.get() == null) {
			return;
		}
		// ------ If there's an instance state, or _everything_ is restored
		// because our activity was killed by the system, read from it ------
		if (savedInstanceState != null) {
			// Already have needed action info
			adId = savedInstanceState.getString("adId");
			// Already have needed properties info
			fields = savedInstanceState.getParcelableArrayList("fields");
			// Already have needed form info
			title = savedInstanceState.getString("title");
			url = savedInstanceState.getString("url");
			needLogin = savedInstanceState.getBoolean("needLogin");
		} else {
			try {
				final String jsonString = weakMainActivity.get().getIntent()
						.getStringExtra(App.getContext().getString(R.string.form_json_extra_name));
				// A missing or empty extra leaves fields null; SimpleSendMessageFormFragment then
				// shows no form, while SendMessageToFriendFormFragment loads the form from the
				// server.
				if (!StringUtils.isEmpty(jsonString)) {
					initFormData(new JSONObject(jsonString));
				}
			} catch (JSONException e) {
				Report.sendExceptionReport(e);
				Report.sendAnalyticsEvent("Error",
						"SendMessageFragment", "JSON is invalid");
				// Malformed JSON is reported and finishes the whole activity; the return keeps the
				// rest of the setup from running.
				weakMainActivity.get().finish();
				return;
			}
			adId = weakMainActivity.get().getIntent()
					.getStringExtra(App.getContext().getString(R.string.code_extra_name));
		}
		final User user = User.getSavedUser();
		// Prefills the emailToAuthor field with the saved user's address and marks it disabled;
		// the return ends the method at the first match, since nothing follows the loop.
		if (user != null && fields != null) {
			for (SimpleFormField field : fields) {
				if ("emailToAuthor".equals(field.property)) {
					field.value = user.getEmail();
					field.contentTypes = new String[]{"singleLine", "disabled"};
					return;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on the application context here and unregistered in onPause, so the two calls
		// must stay paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		App.getContext().registerReceiver(
				successMsgSendListener,
				new IntentFilter(App.getContext().getString(
						R.string.intent_filter_success_msg_send)));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save needed action info
		outState.putString("adId", adId);
		// Save needed properties info
		if (formLayout != null) {
			// State is read back from formLayout, not from the fields. If the form was never
			// built, only adId is saved, so after a restore fields, title and url are null and
			// needLogin is false.
			outState.putParcelableArrayList("fields", formLayout.fields);
			// Save needed form info
			outState.putString("title", formLayout.title);
			outState.putString("url", formLayout.url);
			outState.putBoolean("needLogin", formLayout.needLogin);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		App.getContext().unregisterReceiver(successMsgSendListener);
	}

	// -------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------

	protected void notLogged(ServerResponse serverResponse) {
		// By default a not-logged response opens the login screen. NEW_TASK is needed because the
		// start comes from the application context, and NO_HISTORY keeps the login screen out of
		// the back stack once the user leaves it.
		App.getContext().startActivity(
				new Intent(App.getContext(), LoginActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Missing keys fall back to the org.json defaults: an empty string for title and actionUrl,
	 * and false for needLogin.
	 */
	protected void initFormData(JSONObject data) {
		fields = JsonParser.parseSimpleFormFields(data.optJSONArray("fields"));
		title = data.optString("title");
		url = data.optString("actionUrl");
		needLogin = data.optBoolean("needLogin");
	}

	void initForm() {
		if (!StringUtils.isEmpty(title)) {
			setFragmentTitle(title);
		}

		// A new SimpleForm is built on every call, so calling initForm again replaces the earlier
		// form and its click listener.
		formLayout = new SimpleForm(this, tasks, title, fields, url, needLogin);
		formLayout.setSubmitOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSend) {
					final String params = formLayout.getURLParamsString(adId);
					// executeOnExecutor exists only from API 11; on the thread pool the task need
					// not wait behind other AsyncTasks, and it is kept in tasks on either path.
					if (Build.VERSION.SDK_INT >= 11) {
						tasks.add((SendMailTask) new SendMailTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, params));
					} else {
						tasks.add((SendMailTask) new SendMailTask().execute(params));
					}
				}
			}
		});

		// The view swap is queued on the handler rather than done inline, and any failure while
		// finding or filling the ScrollView is reported instead of thrown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					final ScrollView mainLayout = (ScrollView) mainView
							.findViewById(R.id.send_message_main_layout);
					if (mainLayout != null) {
						mainLayout.removeAllViews();
						mainLayout.addView(formLayout);
					}
				} catch (Throwable throwable) {
					Report.sendExceptionReport(throwable);
					Report.sendAnalyticsEvent("Error",
							"SendMessageFragment",
							throwable.getCause() + throwable.getMessage());
				}
			}
		});
	}

	// CLASSES
	// TASKS
	// INNER OR EXTERNAL

	protected class SendMailTask extends AsyncTask<String, Void, ServerResponse> {
		/**
		 * <br>UI Thread<br>
		 */
		@Override
		protected void onPreExecute() {
			if (TasksUtils.testPreAndPostCantRun(BaseSendMessageFragment.this)) {
				return;
			}
			canSend = false;
			formLayout.submit.setEnabled(false);
			loadingProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * <br>Not UI Thread<br>
		 */
		@Override
		protected ServerResponse doInBackground(String... params) {
			return RequestsToServer.sendForm(formLayout.url, params != null && params.length > 0 ? params[0] : null);
		}

		/**
		 * <br>UI Thread<br>
		 */
		@Override
		protected void onPostExecute(ServerResponse serverResponse) {
			if (TasksUtils.testPreAndPostCantRun(BaseSendMessageFragment.this)) {
				return;
			}
			// Progress, canSend and the button are restored before any branch returns, so every
			// outcome leaves the form usable again.
			loadingProgress.setVisibility(View.GONE);
			canSend = true;
			formLayout.submit.setEnabled(true);
			// Field errors: highlight them and refresh the captcha
			if (ServerResponse.CODE_FORM_FILLING_ERROR == serverResponse.code) {
				if (serverResponse.hasData()) {
					formLayout.highlightFields(serverResponse.getResponseJSONArray("messages"));
				}
				// Only the first SimpleFormCaptcha found under the tag captcha is refreshed, so a
				// rejected submission gets a new challenge.
				for (View view : ViewUtils.findViewWithTagRecursively(formLayout, "captcha")) {
					if (view instanceof SimpleFormCaptcha) {
						((SimpleFormCaptcha) view).refreshCaptcha();
						break;
					}
				}
				return;
			}
			// Not logged in
			if (ServerResponse.CODE_NOT_LOGGED == serverResponse.code) {
				notLogged(serverResponse);
				return;
			}
			// When this check returns true, nothing more is done with the response.
			if (serverResponse.checkServerResponseWithShowToast(weakMainActivity
					.get())) {
				return;
			}
			if (ServerResponse.CODE_SUCCESS == serverResponse.code) {
				Toast.makeText(App.getContext(), R.string.send_msg_success_msg,
								Toast.LENGTH_SHORT).show();
				// This broadcast reaches successMsgSendListener, which triggers the back press.
				App.getContext().sendBroadcast(
						new Intent(App.getContext().getString(R.string.intent_filter_success_msg_send)));

				Report.sendAnalyticsEvent("select_content",
						"Ads",
						"SendMessage",
						formLayout.url);
			}
		}
	}

}
