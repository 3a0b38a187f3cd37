/*
 * Checks the side menu on the phone home screen. Logged out, the user bar offers login and leads
 * to LoginActivity. After login it shows the user and a new-messages envelope, and leads to
 * AccountSettingsActivity. The warning strip reports a newer version, an unsupported API, an
 * unreachable server or no network. home() resets the menu's static check timer so every new home
 * screen repeats the server check. The warning cases build on each other in order.
 */
package ru.melsatix.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.account.AccountSettingsActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.fragments.MainMenuFragment;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's user bar (log in or the user, new messages) and its warning strip. */
public class SideMenuTest extends AppTestBase {

    /** The phone home; its menu checks the server on the first resume of a process (then once a minute at most). */
    private static FirstNotTabletActivity home() throws Exception {
        // The timer is a static AtomicLong, read with get(null), so it survives between activities
        // and tests unless reset here.
        Field lastCheck = MainMenuFragment.class.getDeclaredField("refreshTimer");
        lastCheck.setAccessible(true);
        ((AtomicLong) lastCheck.get(null)).set(0); // as in a fresh process: tests share one
        return Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
    }

    @Test
    public void userBarLeadsToLoginThenShowsTheUserWithNewMessages() throws Exception {
        FirstNotTabletActivity home = home();
        assertEquals("Войти или зарегистрироваться", ((TextView) home.findViewById(R.id.main_menu_username)).getText().toString());
        home.findViewById(R.id.mainmenu_userbar_settings_layout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        String message = RequestsToServer.encodeParameter("message", "Ещё продаёте?")
                + RequestsToServer.encodeParameter("emailToAuthor", "buyer@example.com");
        // A raw POST sends a message about ad 91001, whose author is the account logged in next;
        // 100 means success.
        assertEquals(100, HttpConnectionUtils.execute("/send-message?ad=91001", message, "POST").code); // to the seed user
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", true).code);

        // A new home screen after login lets the reset timer trigger a fresh check that sees the
        // user.
        home = home();
        assertEquals("user@example.com", ((TextView) home.findViewById(R.id.main_menu_username)).getText().toString());
        ImageView envelope = home.findViewById(R.id.mainmenu_userbar_messages);
        assertEquals(View.VISIBLE, envelope.getVisibility());
        // The envelope drawable changes only when the server's answer arrives, so this waits.
        waitUntil(() -> shadowOf(envelope.getDrawable()).getCreatedFromResId() == R.drawable.messages_new);
        home.findViewById(R.id.mainmenu_userbar_settings_layout).performClick();
        assertEquals(AccountSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void warningStripTellsOfANewerVersionAnOldApiOrNoServer() throws Exception {
        // Setting the installed versionCode to 146 makes the strip offer a newer version.
        shadowOf(App.getContext().getPackageManager()).getInternalMutablePackageInfo("ru.melsatix").versionCode = 146;
        FirstNotTabletActivity home = home();
        assertEquals("Доступна новая версия", warningOf(home));
        home.findViewById(R.id.main_menu_message).performClick();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());

        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_api_version), "0").commit(); // no longer served
        // Each case from here on is read on a fresh home() so the check runs again.
        assertEquals("Обновите приложение", warningOf(home()));
        pointAppAt(portWhereNothingListens());
        assertEquals("Сервер недоступен", warningOf(home()));
        ConnectivityManager network = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // The port is still dead here, and the assertion shows no network takes precedence over an
        // unreachable server.
        assertEquals("Нет подключения к интернету", warningOf(home()));
    }

    /**
     * Waits for the strip to become visible, since it appears only after the check completes.
     */
    private static String warningOf(FirstNotTabletActivity home) {
        waitUntil(() -> home.findViewById(R.id.main_menu_message_layout).getVisibility() == View.VISIBLE);
        return ((TextView) home.findViewById(R.id.main_menu_message)).getText().toString();
    }
}
