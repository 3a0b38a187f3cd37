/*
 * Edits the file fields of an existing paper ad, reusing the create-ad form from
 * BaseCreateAdFragment. Every onStart calls initPage, which, when allowed, loads the field list
 * for editAdId from the server and adds each field to fieldsLayout. When restoring from saved
 * state, it reuses the fields already held. The submit path collects each field's URL parameter
 * plus attachments, the ad id and a return URL. It posts them, then shows field errors in a dialog
 * or closes the activity on success.
 */
package ru.melsatix.android.controller.fragments.ads.create;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.forms.ads.create.MainCreateAdView;

public class EditPaperAdFormFragment extends BaseCreateAdFragment {
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        super.initFragment(inflater, savedInstanceState);

        // The fields container is made visible right after the base setup, ahead of the field load
        // in onStart.
        fieldsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading runs on every start, not just the first. The initMayRun gate in initPage keeps
        // a second load from starting while one is still under way.
        initPage();
    }

    @Override
    protected void sendForm(TextView submit) {
        // Taps are blocked right away, before the task's onPreExecute runs, so a fast second tap
        // does not queue another send.
        submit.setClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tasks.add((SendFormTask) new SendFormTask(submit).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            tasks.add((SendFormTask) new SendFormTask(submit).execute());
        }
    }

    @Override
    protected void initPage() {
        // initMayRun is set back to true when InitPageTask finishes, on the error path as well as
        // on success, so a failed load can be retried on the next start.
        if (!initMayRun) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tasks.add((InitPageTask) new InitPageTask().
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            tasks.add((InitPageTask) new InitPageTask().execute());
        }
    }

    private class InitPageTask extends BaseCreateAdFragment.InitPageTask {
        @Override
        protected ServerResponse doInBackground(Void... voids) {
            // After restore, no request is made and an empty ServerResponse is returned.
            // onPostExecute skips the response check in that case and uses the fields already
            // held.
            if (!loadingFromSavedInstanceState) {
                return RequestsToServer.loadUpdateAdFilesFields(editAdId);
            }

            return new ServerResponse();
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            if (TasksUtils.testPreAndPostCantRun(EditPaperAdFormFragment.this)) return;

            if (!loadingFromSavedInstanceState) {
                // On a failed check the form stays empty, but initMayRun is still reset so the
                // next onStart tries again.
                if (response.checkServerResponseWithShowToast(weakMainActivity.get())) {
                    loadingProgress.setVisibility(View.GONE);
                    initMayRun = true;
                    return;
                }
                fields = JsonParser.parseCreateAdFormFields(
                        response.getResponseJSONArray("fields"));
            }

            // The server order is kept: fields are added to fieldsLayout in list order, and
            // requestParamFormation later reads them back in that order.
            for (CreateAdFormField field : fields) {
                addFormField(field);
            }

            loadingProgress.setVisibility(View.GONE);
            fieldsLayout.setVisibility(View.VISIBLE);
            initMayRun = true;
        }
    }

    private class SendFormTask extends AsyncTask<Void, Void, ServerResponse> {
        private TextView submitView;

        public SendFormTask(TextView submitView) {
            this.submitView = submitView;
        }
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(EditPaperAdFormFragment.this)) return;

            if (submitView != null) {
                submitView.setClickable(false);
            }
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerResponse doInBackground(Void... voids) {
            return RequestsToServer.updateAdFiles(requestParamFormation());
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            // The button is re-enabled before the can-run check, so it never stays unclickable
            // even when the fragment can no longer update its UI.
            if (submitView != null) {
                submitView.setClickable(true);
            }

            if (TasksUtils.testPreAndPostCantRun(EditPaperAdFormFragment.this)) return;

            loadingProgress.setVisibility(View.GONE);

            if (response.checkServerResponseWithShowToast(weakMainActivity.get())) {
                return;
            }

            // Code 103 with data opens a dialog of per-field messages and keeps the form open for
            // correction.
            if (ServerResponse.CODE_FORM_FILLING_ERROR == response.code && response.hasData()) {
                DialogUtils.showFormFillingErrorMessagesDialog(weakMainActivity.get(),
                        response.getResponseJSONArray("messages"));
                return;
            }

            Toast.makeText(App.getContext(), R.string.save_success_msg, Toast.LENGTH_LONG).show();

            Report.sendAnalyticsEvent("select_content", "Ads", "Edit", "Paper");

            // On success the toast and analytics event fire first, then the edit screen closes.
            weakMainActivity.get().finish();
        }
    }

    /**
     * The parameters are built in a fixed order: each form field, then the attachments, then ad
     * and returnURL. Children with no parameter contribute nothing.
     */
    private String requestParamFormation() {
        StringBuilder paramBuilder = new StringBuilder("");

        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            try {
                // A child that is not a MainCreateAdView throws ClassCastException, which is
                // caught, so that child is skipped and the loop moves on.
                MainCreateAdView field = (MainCreateAdView) fieldsLayout.getChildAt(i);
                if (field != null) {
                    paramBuilder.append(field.toUrlParameter());
                }
            } catch (ClassCastException | NullPointerException ignored) {}
        }

        if (attachFileView != null) {
            paramBuilder.append(attachFileView.toUrlParameterForEdit(attachedFileList));
        }

        // The ad id and the return URL from HttpConnectionUtils.getUrlCheckStates are always
        // appended last, after the field and attachment parameters.
        return paramBuilder
                .append(RequestsToServer.encodeParameter("ad", editAdId))
                .append(RequestsToServer.encodeParameter("returnURL",
                        HttpConnectionUtils.getUrlCheckStates()))
                .toString();
    }
}
