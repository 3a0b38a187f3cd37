/*
 * Loads an account form description from the server, renders it as a SimpleForm inside a scroll
 * view, and posts the user's entries back. Subclasses set the GET and POST paths, the title and
 * the success text before calling initFragment. onResume starts InitPageTask with the GET path,
 * unless a field list was restored or already loaded, in which case addFields rebuilds the form
 * directly. The submit listener turns the fields into parameters and runs the same InitPageTask
 * against the POST path. onPostExecute then routes on the response code to redirects, error pages,
 * field highlighting or a reloaded form.
 */
package ru.melsatix.android.controller.fragments.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.AccountSettingsActivity;
import ru.melsatix.android.controller.activities.account.ContactConfirmActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.fragments.error.APINotSupportedFragment;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.ContactFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.CollectionUtils;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.forms.SimpleForm;

/**
 * Фрагмент с формами для полей
 */
public abstract class AccountFormFragment extends MainFragment {
    /**
     * Used both as the Bundle key for the parcelable field list and as the name of the JSON array
     * the form fields are parsed from.
     */
    private final static String JSON_FIELD_NAME_FIELDS = "fields";

    /**
     * Set to true once a non-empty field list is available, whether restored or just downloaded,
     * so onResume rebuilds the form locally instead of asking the server again.
     */
    private boolean loadingFromInstanceState;
    // Список полей, который загружается в заполняемую форму
    private ArrayList<ContactFormField> fields;
    private SimpleForm formLayout;
    /**
     * Whether the form requires a logged-in user; it is passed to SimpleForm, restored from state
     * and overwritten by the server's needLogin flag.
     */
    boolean needLogin;
    // Поля, которые заполняются наследниками фрагмента
    String actionGetUrl;
    /**
     * Path the submit button posts to; InitPageTask sends the collected form parameters there.
     */
    String actionPostUrl;
    /**
     * When a subclass leaves this empty, initFragment falls back to the generic success text.
     */
    String successMessage;
    /**
     * Used as the fragment title and also compared with the settings title string to decide
     * whether addFields adds the change-user header.
     */
    String pageTitle;

    /**
     * Указывает View, который надо использовать для отрисовки фрагмента.
     *
     * @param inflater  Стандартный аргумент из метода onCreateView()
     * @param container Стандартный аргумент из метода onCreateView()
     * @return View, который будет отрисовываться
     */
    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        // The inflated layout is kept in mainView so that addFields can later find the scroll
        // container in it.
        return mainView = inflater.inflate(R.layout.page_account_forms, container, false);
    }


    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // Reset first so that a fresh creation with no saved state always triggers a server
        // request in onResume.
        loadingFromInstanceState = false;
        if (savedInstanceState != null) {
            // This method reads back only fields, needLogin and pageTitle, so subclasses set the
            // paths and success text again themselves before calling super.
            fields = savedInstanceState.getParcelableArrayList(JSON_FIELD_NAME_FIELDS);
            needLogin = savedInstanceState.getBoolean("needLogin");
            pageTitle = savedInstanceState.getString("pageTitle");

            // An absent or empty list counts as not loaded, so onResume fetches the form again.
            if (fields != null && !fields.isEmpty()) {
                loadingFromInstanceState = true;
            }
        }
        // Subclasses assign pageTitle before calling super, so the default title appears only when
        // their string is empty or no title was set.
        String title = (StringUtils.isEmpty(pageTitle)) ? App.getContext().getString(R.string.form_default_title) : pageTitle;
        setFragmentTitle(title);

        if (StringUtils.isEmpty(successMessage)) {
            successMessage = App.getContext().getString(R.string.success_msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is held weakly; if it has already been collected, there is nothing to show
        // a form in.
        if(weakMainActivity.get() == null) {
            return;
        }

        // Without a GET path the form cannot be loaded, so the error is reported to analytics and
        // the host activity is closed.
        if (StringUtils.isEmpty(actionGetUrl)) {
            Toast.makeText(App.getContext(),
                    App.getContext().getString(R.string.other_error_msg), Toast.LENGTH_SHORT).show();
            Report.sendAnalyticsEvent("Error", "OtherError", "AccountFromFragment - onResume()");
            weakMainActivity.get().finish();
        } else if (!loadingFromInstanceState) { // Делаем запрос формы, только если форма ещё не загружена
            // From Honeycomb on, the task runs on the thread pool executor so it does not queue
            // behind other AsyncTasks; older versions use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // A null parameter map makes InitPageTask a plain form load rather than a
                // submission; the started task is kept in tasks.
                tasks.add(new InitPageTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionGetUrl));
            } else {
                tasks.add(new InitPageTask(null).execute(actionGetUrl));
            }
        } else { // Иначе просто добавляем в фрагмент заполненную форму
            addFields();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the field list lets a recreated fragment rebuild the form without a network round
        // trip.
        outState.putParcelableArrayList(JSON_FIELD_NAME_FIELDS, fields);
        outState.putString("actionGetUrl", actionGetUrl);
        outState.putString("actionPostUrl", actionPostUrl);
        outState.putString("successMessage", successMessage);
        outState.putString("pageTitle", pageTitle);
        outState.putBoolean("needLogin", needLogin);
    }

    /**
     * Rebuilds the whole form view from fields by discarding any previous SimpleForm, creating a
     * new one bound to actionPostUrl, prepending the account header on the settings page, and
     * placing the form in the scroll view. The progress indicator stays visible during the
     * rebuild.
     */
    private void addFields() {
        loadingProgress.setVisibility(View.VISIBLE);

        if (formLayout != null) {
            formLayout.removeAllViews();
            formLayout.destroyDrawingCache();
        }
        // A new SimpleForm is created on each call, so the submit listener is attached again every
        // time.
        formLayout = new SimpleForm(this, tasks, pageTitle, fields, actionPostUrl, needLogin);
        formLayout.setSubmitOnClickListener(new SubmitFormButtonClickListener());

        // The header is added only when the title equals the settings title string, which
        // AccountSettingsFragment sets.
        if(App.getContext().getString(R.string.user_settings_title).equals(pageTitle) && weakMainActivity.get() != null) {
            // Добавляем заголовок с возможностью разлогиниться и зайти под другим пользователем для страницы настроек аккаунта
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);

            LinearLayout changeUserTitle = new LinearLayout(weakMainActivity.get());
            changeUserTitle.setLayoutParams(params);
            changeUserTitle.setOrientation(LinearLayout.HORIZONTAL);
            changeUserTitle.setBackgroundResource(R.drawable.gray_rectangle_radius);
            changeUserTitle.setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
            changeUserTitle.setGravity(Gravity.CENTER);


            // Logout link: it runs ChangeUserOrLogoutTask with an intent for TopRubricsActivity,
            // so after logging out the user lands on the top rubrics.
            TextView logout = new TextView(weakMainActivity.get());
            logout.setText(App.getContext().getString(R.string.logout_text));
            logout.setTextColor(App.getContext().getResources().getColor(R.color.link_in_text));
            logout.setPadding(ViewShowHelper.IN_PADDING, 0, 0, 0);
            logout.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
            logout.setBackgroundResource(R.drawable.image_button_background);
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tasks.add(new ChangeUserOrLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Intent(App.getContext(), TopRubricsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                    } else {
                        tasks.add(new ChangeUserOrLogoutTask().execute(
                                new Intent(App.getContext(), TopRubricsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                    }
                }
            });


            TextView with = new TextView(weakMainActivity.get());
            with.setText(App.getContext().getString(R.string.or_text));
            with.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
            with.setPadding(ViewShowHelper.IN_PADDING, 0, 0, 0);

            // Change-user link: it runs the same logout task, but the follow-up intent opens
            // LoginActivity.
            TextView change = new TextView(weakMainActivity.get());
            change.setText(App.getContext().getString(R.string.change_user_text));
            change.setTextColor(App.getContext().getResources().getColor(R.color.link_in_text));
            change.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
            change.setBackgroundResource(R.drawable.image_button_background);
            change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tasks.add(new ChangeUserOrLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Intent(App.getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                    } else {
                        tasks.add(new ChangeUserOrLogoutTask().execute(
                                new Intent(App.getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                    }
                }
            });

            // Order in the horizontal row: change user, then the "or" text, then logout.
            changeUserTitle.addView(change);
            changeUserTitle.addView(with);
            changeUserTitle.addView(logout);

            // Index 0 places the header above all the form fields.
            formLayout.addView(changeUserTitle, 0);
        }

        ScrollView scrollView = (ScrollView) mainView.findViewById(R.id.account_form_scroll);
        // A ScrollView takes only one direct child, so the old content is removed before the new
        // form is added.
        scrollView.removeAllViews();
        if (formLayout != null) {
            scrollView.addView(formLayout);
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Handles the submit button by collecting the form values and posting them through
     * InitPageTask to actionPostUrl.
     */
    private class SubmitFormButtonClickListener implements View.OnClickListener {

        /**
         * Формирует Map параметров для отправки формы
         *
         * @return Map параметров
         */
        private Map<String, String> urlParamsFormation() {
            // The capacity of size + 1 leaves room for returnURL, and LinkedHashMap keeps the
            // fields in their form order in the request.
            Map<String, String> params = new LinkedHashMap<>(fields.size() + 1);
            for (SimpleFormField field : fields) {
                // Fields of type "text" are not sent. Example: two other fields plus one text
                // field give three entries, the two properties plus returnURL. A repeated property
                // name keeps the later value.
                if (!"text".equals(field.type)) {
                    params.put(field.property, field.value);
                }
            }
            // returnURL is added only when at least one field is sent, so a form with only text
            // fields yields an empty map.
            if (!params.isEmpty()) {
                params.put("returnURL", HttpConnectionUtils.getUrlCheckStates());
            }

            return params;
        }

        @Override
        public void onClick(View v) {
            // Отправляем введенные данные в форму
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tasks.add(new InitPageTask(urlParamsFormation()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionPostUrl));
            } else {
                tasks.add(new InitPageTask(urlParamsFormation()).execute(actionPostUrl));
            }
        }
    }

    /**
     * Runs one server request, either a form load (params null) or a submission (params map), and
     * handles the result on the UI thread.
     */
    private class InitPageTask extends AsyncTask<String, Void, ServerResponse> {
        private final Map<String, String> params;

        private InitPageTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            // TasksUtils decides whether the fragment can still take UI updates; if not, the
            // spinner is left untouched.
            if (TasksUtils.testPreAndPostCantRun(AccountFormFragment.this)) {
                return;
            }

            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            // Without a URL the task returns a ServerResponse with code 900 instead of calling the
            // server.
            if (params == null || params.length == 0) {
                return new ServerResponse(900);
            }

            // params[0] is the path, and the outer params field is the form map, or null for a
            // load, converted with CollectionUtils.mapToMapList.
            return RequestsToServer.loadCurrentUrl(params[0], CollectionUtils.mapToMapList(this.params));
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            // The spinner is hidden before the run check, so it does not stay visible when the
            // result is dropped.
            loadingProgress.setVisibility(View.GONE);

            if (TasksUtils.testPreAndPostCantRun(AccountFormFragment.this)) {
                return;
            }

            // The order of branches matters: session and transport codes are handled first and
            // return before the messages are read. A JSON parse error is treated as a lost
            // session, so the page closes and LoginActivity opens.
            if (ServerResponse.CODE_JSON_PARSE_ERROR == serverResponse.code) {
                // Перенаправляем пользователя на страницу входа
                weakMainActivity.get().finish();
                App.getContext().startActivity(new Intent(App.getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } else if (ServerResponse.CODE_CONNECTION_REFUSED == serverResponse.code) {
                // При плохом соединении перенаправляем пользователя на эту страницу
                weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
                return;
            } else if (ServerResponse.CODE_API_SERVER_UNAVAILABLE == serverResponse.code) {
                weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
                return;
            } else if (ServerResponse.CODE_ALREADY_LOGIN == serverResponse.code) {
                // The user is already logged in, so this form page just closes.
                weakMainActivity.get().finish();
                return;
            } else if (AccountFormFragment.this instanceof ContactConfirmFragment && ServerResponse.CODE_SUCCESS == serverResponse.code &&
                    !"contact".equals(serverResponse.getString("recoveryType"))) {

                // A successful confirmation on ContactConfirmFragment whose recoveryType is not
                // "contact" shows a dialog. Continue returns RESULT_OK and closes; the other
                // button closes and opens the account settings.
                Dialog confirmDialog = DialogUtils.getConfirmActionDialog(weakMainActivity.get(),
                        new BaseListener() {
                            @Override
                            public void execute(Object contact) {
                                // Возвращаем успешный результат и закрываем страницу
                                weakMainActivity.get().setResult(Activity.RESULT_OK);
                                weakMainActivity.get().finish();
                            }
                        },
                        new BaseListener() {
                            @Override
                            public void execute(Object contact) {
                                // Переносим пользователя на страницу с настройками аккаунта
                                weakMainActivity.get().finish();
                                App.getContext().startActivity(new Intent(App.getContext(), AccountSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        },
                        App.getContext().getString(R.string.confirm_contact_ok),
                        R.string.continue_button_text,
                        R.string.account_button_text,
                        null
                );

                // If the dialog is null the method returns and the page stays open. If showing it
                // throws, the error is reported, the page closes, and the confirmation text
                // appears as a toast instead.
                if (confirmDialog != null) {
                    try {
                        confirmDialog.show();
                    } catch (Throwable e) {
                        Report.sendExceptionReport(e);
                        weakMainActivity.get().finish();
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.confirm_contact_ok), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (ServerResponse.CODE_SUCCESS == serverResponse.code) {
                // A successful response with recoveryType "phone", compared in lower case so
                // "PHONE" matches too, moves to the confirmation step. ContactConfirmActivity
                // opens with the contactId and this page closes.
                String recoveryType = serverResponse.getString("recoveryType");
                if (recoveryType != null && "phone".equals(recoveryType.toLowerCase())) {
                    Long contactId = serverResponse.getLong("contactId");
                    App.getContext().startActivity(new Intent(App.getContext(), ContactConfirmActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("contactId", contactId));
                    weakMainActivity.get().finish();
                    return;
                }
            }

            // The messages array serves both the success toast and the error highlighting below.
            JSONArray messages = serverResponse.getResponseJSONArray("messages");

            // Success needs at least one message; a success code with no messages falls through to
            // the later branches.
            if (ServerResponse.CODE_SUCCESS == serverResponse.code && messages != null && messages.length() > 0
                    && messages != null && messages.length() > 0) {
                // В этом блоке операция выполняется успешно
                // Загружаем объявления пользователя
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Refreshes the user's ads in the background; its response is not handled
                    // here.
                    tasks.add(new UpdateSavedUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    tasks.add(new UpdateSavedUser().execute());
                }

                // Обновляем данные об активном пользователе
                EditText email = (EditText) formLayout.findViewWithTag("email");
                // The stored user data is updated only when the form has a view tagged "email"; it
                // is passed with -1 and an empty string.
                if(email != null) {
                    User.updateUserData(email.getText().toString(), -1, "");
                }

                // Отправляем аналитические данные о регистрации, восстановлении пароля или сохранении настроек
                if (AccountFormFragment.this instanceof RegisterFormFragment) {
                    Report.sendAnalyticsEvent("login", "User", "Action", "Register");
                } else if (AccountFormFragment.this instanceof RecoverPasswordFragment) {
                    Report.sendAnalyticsEvent("login", "User", "Action", "RecoveryPassword");
                } else if (AccountFormFragment.this instanceof AccountSettingsFragment) {
                    Report.sendAnalyticsEvent("login", "User", "Action", "SaveProfile");
                }

                // Only the first message's text is shown.
                JSONObject message = messages.optJSONObject(0);
                Toast.makeText(App.getContext(), message.optString("message"), Toast.LENGTH_LONG).show();

                // RESULT_OK tells the calling activity that the operation succeeded.
                weakMainActivity.get().setResult(Activity.RESULT_OK);
                weakMainActivity.get().finish();
            } else if (ServerResponse.CODE_API_VERSION_NOT_SUPPORTED == serverResponse.code) {
                // Если по данной форме не поддерживается API
                weakMainActivity.get().showErrorPage(new APINotSupportedFragment());
            } else if (ServerResponse.CODE_NOT_LOGGED == serverResponse.code) {
                // Очищаем данные пользователей
                User.clearUsersTable();

                // Удаляем объявления, сохранённые в блокнот
                try {
                    // Not being logged in clears the stored users and the ads flagged as
                    // notepaded. LoginActivity then opens with REQUEST_CODE_LOGIN_PAGE so its
                    // result returns to the host activity.
                    App.getAdsDao().delete(App.getAdsDao().queryBuilder().where().eq("notepaded", Boolean.valueOf(true)).query());
                } catch (SQLException e) {
                    Report.sendExceptionReport(e);
                }

                // Перекидываем на страницу входа
                weakMainActivity.get().startActivityForResult(new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
            } else if (!serverResponse.checkServerResponseWithShowToast(weakMainActivity.get()) &&
                    serverResponse.hasData()) {
                // Reached only when checkServerResponseWithShowToast returns false and the
                // response has data. A form-filling error cancels the progress dialog and marks
                // the fields named in messages. Any other such response is a form description to
                // load.
                if (ServerResponse.CODE_FORM_FILLING_ERROR == serverResponse.code && serverResponse.hasData()) {
                    progressDialog.cancel();

                    if (formLayout != null) {
                        formLayout.highlightFields(messages);
                    }
                } else {
                    // Загружаем поля формы
                    fields = JsonParser.parseContactFormFields(serverResponse.getResponseJSONArray(JSON_FIELD_NAME_FIELDS));
                    // needLogin is taken from the response data alongside the freshly parsed
                    // fields.
                    needLogin = serverResponse.data.optBoolean("needLogin");
                    // Marking the form as loaded makes a later onResume rebuild it from fields
                    // instead of requesting it again.
                    loadingFromInstanceState = true;

                    addFields();
                }
            }
        }


        /**
         * Fetches the user's ads with a null argument; it has no onPostExecute, so the response is
         * discarded.
         */
        private class UpdateSavedUser extends AsyncTask<Void, Void, ServerResponse> {
            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RequestsToServer.loadUserAds(null);
            }
        }
    }

    /**
     * Deletes all stored users, calls the server logout, and on success opens the intent it was
     * given, which decides between the rubrics page and the login page.
     */
    private class ChangeUserOrLogoutTask extends AsyncTask<Intent, Void, ServerResponse> {

        /**
         * Kept from doInBackground so that onPostExecute can start it on the UI thread.
         */
        Intent intent;

        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(AccountFormFragment.this)) {
                return;
            }

            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerResponse doInBackground(Intent... params) {
            // Without an intent the task returns null before touching the database or the server.
            if (params == null || params.length == 0) {
                return null;
            }

            intent = params[0];

            try {
                // Local users are deleted before the logout request, so they are gone even if that
                // request fails.
                App.getUsersDao().delete(App.getUsersDao().queryForAll());
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
            return RequestsToServer.logout();
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            if (TasksUtils.testPreAndPostCantRun(AccountFormFragment.this)) {
                return;
            }

            loadingProgress.setVisibility(View.GONE);

            // A not-logged-in answer also counts as done, since the session has already ended on
            // the server.
            if (ServerResponse.CODE_NOT_LOGGED == serverResponse.code ||
                    ServerResponse.CODE_SUCCESS == serverResponse.code) {
                Report.sendAnalyticsEvent("login", "User", "Action", "Logout");
                weakMainActivity.get().finish();
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(intent);
            } else {
                // On any other code the helper shows a toast and the page stays open.
                serverResponse.checkServerResponseWithShowToast(weakMainActivity.get());
            }
        }
    }
}
