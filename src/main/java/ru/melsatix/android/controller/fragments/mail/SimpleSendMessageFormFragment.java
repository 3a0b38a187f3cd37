/*
 * Shows a message form whose data already came from the intent or saved state, and replaces the
 * default not-logged handling with an in-page dialog. The dialog form is built from the server's
 * response data. On submit, the page's own fields are appended to it and the combined form is sent
 * through SendMailTask.
 */
package ru.melsatix.android.controller.fragments.mail;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.forms.SimpleDialogForm;

public class SimpleSendMessageFormFragment extends BaseSendMessageFragment {

	// -------------------------------------------------------------------
	// Overridden methods and callback methods
	// -------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		// The form is built only when fields and adId are both present, otherwise the page stays
		// empty; initForm runs again on every resume.
		if (fields != null && !fields.isEmpty() && !StringUtils.isEmpty(adId)) {
			initForm();
		}
	}

	@Override
	protected void notLogged(ServerResponse serverResponse) {
		final SimpleDialogForm dialogForm = new SimpleDialogForm(this, serverResponse.data, tasks);
		final Dialog dialog = new Dialog(weakMainActivity.get());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogForm);
		final TextView submitButton = (TextView) dialogForm.form.findViewById(R.id.send_form_and_cancel_send_button);
		submitButton.setText(R.string.send_button_text);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Merging the page fields makes one request carry both the dialog's fields and the
				// message fields, with adId added to the parameter string.
				dialogForm.form.fields.addAll(fields);
				if (Build.VERSION.SDK_INT >= 11) {
					tasks.add((SendMailTask) new SendMailTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, dialogForm.form.getURLParamsString(adId)));
				} else {
					tasks.add((SendMailTask) new SendMailTask().execute(dialogForm.form.getURLParamsString(adId)));
				}
				if (dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});

		dialogForm.form.findViewById(R.id.send_form_and_cancel_cancel_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
					}
				});

		try {
			dialog.show();
		} catch (Throwable throwable) {
			Report.sendExceptionReport(throwable);
			Toast.makeText(App.getContext(),
					R.string.other_error_msg, Toast.LENGTH_LONG)
					.show();
		}

		// Field errors from the response are highlighted after the dialog is shown, and only when
		// the array exists and is non-empty.
		final JSONArray messages = serverResponse.getResponseJSONArray("messages");
		if (messages != null && messages.length() > 0) {
			dialogForm.form.highlightFields(messages);
		}
	}

}
