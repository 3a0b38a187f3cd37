/*
 * Developer contact page: an HTML intro with support details above a message form. The form's
 * fields are restored from saved state or rebuilt as four defaults, and SimpleForm renders them.
 * Submitting runs SendMailTask, which reads the form's parameters on the UI thread and posts them
 * to the form URL in the background. It then either restarts the activity on success, or refreshes
 * the captcha and highlights the bad fields.
 */
package ru.melsatix.android.controller.fragments.info;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.CheckedLMM;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.forms.SimpleForm;
import ru.melsatix.android.view.forms.simple.SimpleFormCaptcha;

public class DevelopersContactsFragment extends MainFragment {

  /**
   * Field definitions for the form. They are saved in onSaveInstanceState and read back in
   * initFragment, so entered state survives recreation.
   */
  private ArrayList<SimpleFormField> fields;
  private SimpleForm formLayout;

  /**
   * One submission of the form; a new instance is created for each click.
   */
  private class SendMailTask extends AsyncTask<Void, Void, ServerResponse> {

    private String urlParamsStr;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The parameter string is read from the form views here on the UI thread, so doInBackground
      // never touches the views.
      urlParamsStr = formLayout.getURLParamsString("-1");
    }

    @Override
    protected ServerResponse doInBackground(Void... params) {
      return RequestsToServer.sendForm(formLayout.url, urlParamsStr);
    }

    @Override
    protected void onPostExecute(ServerResponse response) {
      if (TasksUtils.testPreAndPostCantRun(DevelopersContactsFragment.this)) {
        return;
      }
      // When the check reports true it has already shown a toast, and the rest of the handling is
      // skipped.
      if (response.checkServerResponseWithShowToast(weakMainActivity.get())) {
        return;
      }
      if (ServerResponse.CODE_SUCCESS == response.code) {
        Toast.makeText(App.getContext(), R.string.send_msg_success_msg, Toast.LENGTH_SHORT).show();
        // On success the activity is restarted: a fresh instance of the same activity class is
        // launched and the current one is finished, which leaves an empty form.
        App.getContext().startActivity(new Intent(App.getContext(), weakMainActivity.get().getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        weakMainActivity.get().finish();
        return;
      }
      // Any non-success answer refreshes the captcha, because a code that has been submitted is
      // not reused. The first view tagged "captcha" is refreshed only if it is a
      // SimpleFormCaptcha.
      List<View> captchaImg = ViewUtils.findViewWithTagRecursively(formLayout, "captcha");
      if (captchaImg != null && !captchaImg.isEmpty() && captchaImg.get(0) instanceof SimpleFormCaptcha) {
        ((SimpleFormCaptcha) captchaImg.get(0)).refreshCaptcha();
      }
      // Form-filling errors carry a "messages" array, which is handed to the form to mark the
      // offending fields.
      if (ServerResponse.CODE_FORM_FILLING_ERROR == response.code && response.hasData()) {
        JSONArray messagesJSONArray = response.getResponseJSONArray("messages");
        formLayout.highlightFields(messagesJSONArray);
      }
    }
  }

  @Override
  protected View getMainView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.page_dev_contacts, container, false);
  }

  @Override
  protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {

    TextView introText = (TextView) this.mainView.findViewById(R.id.page_dev_contacts_intro_text);
    introText.setText(Html.fromHtml(App.getContext().getString(R.string.page_dev_contacts_text,
        App.getContext().getString(R.string.company_contact_support_phone),
        App.getContext().getString(R.string.company_contact_support_email),
        App.getContext().getString(R.string.company_contact_support_telegram)
    )));
    introText.setMovementMethod(CheckedLMM.getInstance());

    // Fields restored from a recreated instance take priority. Null or an empty list falls back to
    // the four default fields.
    if (savedInstanceState != null) {
      fields = savedInstanceState.getParcelableArrayList("fields");
    }
    if (fields == null || fields.isEmpty()) {
      sendFormJSONFormation();
    }
    // The form is rebuilt on every init. The root container is cleared before adding it, so a
    // second init does not leave two forms stacked.
    formLayout = new SimpleForm(this, tasks, "", fields, "/send-message-webmaster", false);
    formLayout.setSubmitOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // отправка сообщения на почту разработчикам
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
          // executor is requested explicitly. Older versions already use a pool with execute().
          tasks.add(new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
          tasks.add(new SendMailTask().execute());
        }
      }
    });
    LinearLayout llDevContactRootView = (LinearLayout) this.mainView.findViewById(R.id.page_dev_contacts_mail_form);
    llDevContactRootView.removeAllViews();
    llDevContactRootView.addView(formLayout);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the form's current field list rather than the fragment's own field, so the restore in
    // initFragment gets the form's current state.
    outState.putParcelableArrayList("fields", formLayout.fields);
  }

  private void sendFormJSONFormation() {
    // Default field set in display order: required message, required single-line name, optional
    // e-mail prefilled with the saved user name, and a required captcha whose image comes from the
    // /create-image path.
    fields = new ArrayList<>(4);
    fields.add(new SimpleFormField("message", App.getContext().getString(R.string.message_text), true,
        null, null, null, null, "input", null));
    fields.add(new SimpleFormField("name", App.getContext().getString(R.string.name_text), true,
        null, null, null, new String[]{"singleLine"}, "input", null));
    fields.add(new SimpleFormField("email", App.getContext().getString(R.string.email_for_response_text), false,
        App.getContext().getString(R.string.email_dont_public_text), null, User.getSavedUserName(), new String[]{"e-mail", "singleLine"}, "input", null));
    fields.add(new SimpleFormField("imageCode", App.getContext().getString(R.string.captcha_hint_text), true,
        null, "/create-image", null, new String[]{"singleLine"}, "captcha", null));
  }
}
