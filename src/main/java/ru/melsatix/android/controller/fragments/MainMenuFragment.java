package ru.melsatix.android.controller.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.annimon.stream.Stream;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.AppInfoActivity;
import ru.melsatix.android.controller.activities.account.AccountSettingsActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.adapters.list.MainMenuItemsAdapter;
import ru.melsatix.android.fcm.CmltFirebaseMessagingService;
import ru.melsatix.android.model.AppState;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.IntentUtils;
import ru.melsatix.android.model.utils.RecordedTask;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.model.utils.server.retrofit.ProfileClient;
import ru.melsatix.android.model.utils.server.retrofit.ProfileNewMessagesResponse;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;

public class MainMenuFragment extends MainFragment implements Consumer<ProfileNewMessagesResponse> {
    private static final int UPDATE_MESSAGES_PERIOD_MS = 60_000; // 60 sec
    private static AtomicLong refreshTimer = new AtomicLong(0); // Таймер для отсчета периодов опроса
    private LinearLayout m_messageLayout;
    private TextView m_messageText;
    /** Количество новых (непрочитанных) сообщений, полученных с сайта.  */
    public static volatile int newMessagesCount = 0;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public MainMenuFragment() {
        super();
    }

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        try {
            return inflater.inflate(R.layout.layout_main_menu, container, false);
        } catch (NumberFormatException exception) {
            Report.sendAnalyticsEvent("Error",
                    "inflate main menu item view",
                    "2131296280 " + exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        initTitleBar();
        initItemsList();
    }

    /**
     * Заполняем шапку списка - логотип и индикатор загрузки
     */
    void initTitleBar() {
        ImageView logo = mainView.findViewById(R.id.mainmenu_logo);
        ViewUtils.fixBackgroundRepeat(mainView.findViewById(R.id.mainmenu_logo));
        logo.setOnClickListener(view -> {
            Context context = getContext() != null ? getContext() : App.getContext();
            context.startActivity(new Intent(context, AppInfoActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        loadingProgress = mainView.findViewById(R.id.userbar_loading_progress);
    }

    /**
     * Show userbar - pictograms and username
     */
    void initUserBar() {
        ImageView user = mainView.findViewById(R.id.mainmenu_userbar_icon);
        ImageView payment = mainView.findViewById(R.id.mainmenu_userbar_payment_icon);
        TextView username = mainView.findViewById(R.id.main_menu_username);
        ImageView messages = mainView.findViewById(R.id.mainmenu_userbar_messages);
        String name = User.getSavedUserName();
        if (StringUtils.isEmpty(name)) {
            username.setText(App.getContext().getString(R.string.login_or_register_text));
            user.setImageResource(R.drawable.ic_mainmenu_user_not_logged);
            messages.setVisibility(View.GONE);
            payment.setVisibility(View.GONE);
        } else {
            username.setText(name);
            user.setImageResource(R.drawable.ic_mainmenu_user_logged);
            messages.setVisibility(View.VISIBLE);
            payment.setVisibility(View.VISIBLE);
        }

        messages.setImageResource(newMessagesCount > 0 ? R.drawable.messages_new : R.drawable.messages);
    }

    void initItemsList() {
        ListView list = mainView.findViewById(R.id.main_menu_items);
        if (list != null && weakMainActivity.get() != null) {
            ViewUtils.fixBackgroundRepeat(list);
            MainMenuItemsAdapter adapter = new MainMenuItemsAdapter(weakMainActivity.get());
            list.setAdapter(adapter);
        }
    }

    void updateWarningMessage() {
        m_messageText = mainView.findViewById(R.id.main_menu_message);
        m_messageLayout = mainView.findViewById(R.id.main_menu_message_layout);

        AppState.OnlineState onlineState = App.appState.getOnlineState();
        AppState.NewVersionState isNewVersionState = App.appState.getNewVersionState();

        if (!onlineState.getState()) {
            m_messageText.setText(onlineState.getMessage());
            m_messageLayout.setVisibility(View.VISIBLE);
            m_messageText.setOnClickListener(null);
        } else if (isNewVersionState.getState()){
            m_messageText.setText(isNewVersionState.getMessage());
            m_messageLayout.setVisibility(View.VISIBLE);
            m_messageText.setOnClickListener(view -> IntentUtils.showCameloidAppInMarket());
        } else {
            m_messageLayout.setVisibility(View.GONE);
            m_messageText.setText(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initUserBar();

        // Проверка интернета и версии:
        // Если прошло меньше минуты - не проверяем еще раз;
        // значит, показываем то, что проверяли ранее.
        long lastRefreshTime = refreshTimer.get();
        if (System.currentTimeMillis() >= lastRefreshTime + UPDATE_MESSAGES_PERIOD_MS) {
            new InitUserBarTask().startSerial(tasks);
            obtainMessagesCount();
            refreshTimer.set(System.currentTimeMillis());
        } else {
            updateWarningMessage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindEvents();
    }

    private void bindEvents() {
        mainView.findViewById(R.id.mainmenu_userbar_messages).setOnClickListener(view -> {
            User user = User.getSavedUser();
            if (user == null) {
                Report.sendAnalyticsEvent("Error",
                        "UserContractorsClick",
                        "Saved user is null");
            } else {
                try {
                    URL url = new URL(
                            Settings.isUseHttpsOnly() ? "https" : "http",
                            Settings.apiServerHost(),
                            Settings.isUseHttpsOnly() ? Settings.apiServerHTTPSport() : Settings.apiServerHTTPport(),
                            "/profile/manage-messages" + RequestsToServer.encodeParameter("id", String.valueOf(user.getServerId()), true, "utf-8") + RequestsToServer.encodeParameter("code", user.getServerCode()));

                    Intent myIntent = new Intent(Intent.ACTION_VIEW)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                            .setData(Uri.parse(url.toString()));
                    newMessagesCount = 0;
                    refreshTimer.set(0);
                    App.getContext().startActivity(myIntent);
                } catch (MalformedURLException exception) {
                    Report.sendExceptionReport(exception);
                }
            }
        });

        mainView.findViewById(R.id.mainmenu_userbar_payment_icon).setOnClickListener(view -> {
            User user = User.getSavedUser();
            if (user == null) {
                Report.sendAnalyticsEvent("Error",
                        "UserContractorsClick",
                        "Saved user is null");
            } else {
                try {
                    URL url = new URL(
                            Settings.isUseHttpsOnly() ? "https" : "http",
                            Settings.apiServerHost(),
                            Settings.isUseHttpsOnly() ? Settings.apiServerHTTPSport() : Settings.apiServerHTTPport(),
                            "/mobile/profile/contractors" + RequestsToServer.encodeParameter("id", String.valueOf(user.getServerId()), true, "utf-8") + RequestsToServer.encodeParameter("code", user.getServerCode()));

                    Intent myIntent = new Intent(Intent.ACTION_VIEW)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                            .setData(Uri.parse(url.toString()));
                    App.getContext().startActivity(myIntent);
                } catch (MalformedURLException exception) {
                    Report.sendExceptionReport(exception);
                }
            }
        });

        mainView.findViewById(R.id.mainmenu_userbar_settings_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tasks.add(new OnUserBarClickTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    tasks.add(new OnUserBarClickTask().execute());
                }
            }
        });
    }

    private void obtainMessagesCount() {
        if (StringUtils.isNotEmpty(User.getSavedUserName())) {
            ProfileClient client = RetrofitManager.getInstance().getProfileClient();
            if (client != null) {
                Disposable disposable = client.newMessagesCount()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this, throwable -> {
                            Report.sendExceptionReport("Retrofit profileClient.newMessagesCount error.", throwable);
                        });
                compositeDisposable.add(disposable);
            } else {
                Report.sendExceptionReport("Retrofit profileClient = null");
            }
        }
    }

    @Override
    public void accept(ProfileNewMessagesResponse newMessagesResponse) {
        if (TasksUtils.testPreAndPostCantRun(this)) {
            return;
        }
        try {
            Map<?, Integer> countUser = newMessagesResponse.response.countUser;
            if (countUser != null) {
                newMessagesCount = Stream.of(countUser.values())
                        .reduce(0, (sum, n) -> sum + n)
                        .intValue();
                ((ImageView) mainView.findViewById(R.id.mainmenu_userbar_messages)).setImageResource(newMessagesCount > 0 ? R.drawable.messages_new : R.drawable.messages);
            }
            compositeDisposable.clear();
        } catch (Exception e) {
            Report.sendExceptionReport("New messages count error.", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        compositeDisposable.clear();
    }

    /** Логин на сервере и получаем версию */
    private class InitUserBarTask extends RecordedTask<Void, Void, ServerResponse> {
        @Override
        protected ServerResponse doInBackground(Void... voids) {
            return RequestsToServer.checkUserLogged();
        }

        @Override
        protected void postExecute(ServerResponse result) {
            if (TasksUtils.testPreAndPostCantRun(MainMenuFragment.this)) {
                return;
            }
            try {
                CmltFirebaseMessagingService.refreshFcm(false);
            } catch (Exception e) {
                Report.sendExceptionReport("Init FCM problem.", e);
            }
            initUserBar();
            needNewVersion(result);
        }

        private void needNewVersion(ServerResponse result) {
            if ((result != null) && (ServerResponse.CODE_ACTION_UNAVAILABLE == result.code)) {
                App.appState.setNewVersion(App.getContext().getString(R.string.action_unavailable));
                updateWarningMessage();
                return;
            }

            if ((result != null) && (ServerResponse.CODE_JSON_PARSE_ERROR == result.code)) {
                App.appState.setNewVersion(App.getContext().getString(R.string.json_parse_error));
                updateWarningMessage();
                return;
            }

            if ((result != null) && ((ServerResponse.CODE_API_VERSION_NOT_SUPPORTED == result.code) || (ServerResponse.CODE_REQUIRED_API_VERSION_NOT_FOUND == result.code))) {
                App.appState.setNewVersion(App.getContext().getString(R.string.need_update_toast_text));
                updateWarningMessage();
                return;
            }

            if ((result != null) && result.hasData() && result.data.has("currentAppBuild")) {

                int thisVersion = App.getThisVersionCode();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                if ((thisVersion > 0)
                        && (thisVersion < HttpConnectionUtils.getCurrentVersionCode(result))
                        && (sp.getBoolean(App.getContext().getString(R.string.setting_check_has_updates), true))) {

                    App.appState.setNewVersion(App.getContext().getString(R.string.main_menu_msg_has_updates));
                    updateWarningMessage();
                    return;
                }
            }
            App.appState.setNotNewVersion();
            updateWarningMessage();
        }
    }

    private static class OnUserBarClickTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return RequestsToServer.isLogin();
        }

        @Override
        protected void onPostExecute(Boolean isUserLoggedIn) {
            App.getContext().startActivity(new Intent(App.getContext(),
                    isUserLoggedIn ? AccountSettingsActivity.class : LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
