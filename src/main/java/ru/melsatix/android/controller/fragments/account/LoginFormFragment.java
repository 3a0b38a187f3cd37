/*
 * Shows the login form and sends the entered credentials to the server in a background task, then
 * routes the result: network-level failures replace the page with an error screen, field errors
 * open a dialog, and success closes the host activity with RESULT_OK. The submit button and the
 * keyboard's next/done action on the password field both start the same LoginTask. LoginTask reads
 * the views on the UI thread before the request and only touches the UI again in onPostExecute.
 */
package ru.melsatix.android.controller.fragments.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.RecoverPasswordActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;

public class LoginFormFragment extends MainFragment {
    /**
     * Stored as a field because LoginTask reads its checked state when each login attempt starts.
     */
    private CheckBox rememberMe;

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_login, container, false);
    }

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // With no host activity no listeners are wired and the progress indicator is left as the
        // layout set it.
        if (weakMainActivity.get() == null) {
            return;
        }

        // Tapping the form background only dismisses the soft keyboard.
        mainView.findViewById(R.id.login_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onClick(View v) {
                weakMainActivity.get().hideSoftKeyboard();
            }
        });

        ((EditText) mainView.findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing next or done on the password keyboard submits the form like the submit
                // button. Returning true consumes the action, and any other action returns false
                // so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {

                    // From HONEYCOMB on, the task runs on the thread pool executor instead of the
                    // default one; either way it is added to tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tasks.add((LoginTask) new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                    } else {
                        tasks.add((LoginTask) new LoginTask().execute());
                    }

                    return true;
                }

                return false;
            }
        });

        rememberMe = (CheckBox) mainView.findViewById(R.id.remember_me);
        rememberMe.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                weakMainActivity.get().hideSoftKeyboard();
            }
        });

        mainView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from App.getContext() rather than the host activity, so
                // FLAG_ACTIVITY_NEW_TASK is set to let the start work from a non-Activity context.
                App.getContext().startActivity(new Intent(App.getContext(), RecoverPasswordActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        mainView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tasks.add((LoginTask) new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    tasks.add((LoginTask) new LoginTask().execute());
                }
            }
        });

        // The form is ready once wired, so the progress indicator is hidden until a login task
        // shows it again.
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onActionBarCreated(ActionbarLayout actionbarLayout, BottomActionBarLayout bottomActionBarLayout) {
        actionbarLayout.setVisibility(View.GONE);
    }

    /**
     * The input is copied into fields in onPreExecute so that doInBackground never reads views off
     * the UI thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, ServerResponse> {
        private String login = "";
        private String pass = "";
        private boolean isRemember = false;

        @Override
        protected void onPreExecute() {
            // An early return here skips the progress indicator and the copying, but
            // doInBackground still runs with the empty defaults.
            if (TasksUtils.testPreAndPostCantRun(LoginFormFragment.this)) return;

            loadingProgress.setVisibility(View.VISIBLE);

            login = ((EditText) mainView.findViewById(R.id.username)).getText().toString();
            pass = ((EditText) mainView.findViewById(R.id.password)).getText().toString();
            isRemember = rememberMe.isChecked();
        }

        @Override
        protected ServerResponse doInBackground(Void... voids) {
            // Empty fields are sent as a single space, so an untouched form still produces a
            // request with both values.
            return RequestsToServer.login(
                    StringUtils.isEmpty(login) ? " " : login,
                    StringUtils.isEmpty(pass) ? " " : pass,
                    isRemember);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            if (TasksUtils.testPreAndPostCantRun(LoginFormFragment.this)) return;

            // Code 551 swaps the page for ConnectionErrorFragment and 501 for
            // ServerNotFoundFragment. The progress indicator is hidden first in both cases.
            if (ServerResponse.CODE_CONNECTION_REFUSED == response.code) {
                loadingProgress.setVisibility(View.GONE);
                weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
                return;
            }

            if (ServerResponse.CODE_API_SERVER_UNAVAILABLE == response.code) {
                loadingProgress.setVisibility(View.GONE);
                weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
                return;
            }

            loadingProgress.setVisibility(View.GONE);

            // The messages dialog opens only when the response check returns false, the code is
            // 103 and data is present. Otherwise execution falls through to the success test.
            if (!response.checkServerResponseWithShowToast(weakMainActivity.get())
                    && ServerResponse.CODE_FORM_FILLING_ERROR == response.code
                    && response.hasData()) {
                DialogUtils.showFormFillingErrorMessagesDialog(weakMainActivity.get(),
                        response.getResponseJSONArray("messages"));
                return;
            }

            // Only code 100 counts as success. Any other code leaves the form open with the
            // progress indicator hidden.
            if (ServerResponse.CODE_SUCCESS == response.code) {
                Report.sendAnalyticsEvent("login", "User", "Action", "Login");

                Toast.makeText(App.getContext(), R.string.login_success_msg, Toast.LENGTH_SHORT).show();

                // The host activity's own intent is returned with RESULT_OK so its caller can see
                // the login succeeded, then the activity closes.
                weakMainActivity.get().setResult(Activity.RESULT_OK,
                        weakMainActivity.get().getIntent());
                weakMainActivity.get().finish();
            }
        }
    }
}
