/*
 * Covers the login screen. In the first test, a screen that needs the user (my ads) asks for a
 * login, gets the login result back and then shows the user's ads. The device's push token is then
 * registered with the server for that user. The other test checks login reply codes straight
 * through RequestsToServer, then a wrong password shown in a dialog while the screen stays open.
 * The login helper builds the screen from an intent, fills both fields, optionally ticks remember
 * me and submits.
 */
package ru.melsatix.android.controller.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.show.UserAdsActivity;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in from a screen that needs the user, back to it, then the device is registered for pushes. */
public class LoginTest extends FormTestBase {

    /**
     * Fills and submits the login form; the reply comes later, so callers wait on isFinishing or
     * on a dialog.
     */
    private static LoginActivity login(Intent intent, String name, String pass, boolean remember) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        // The remember-me control is clicked only when asked for; it decides whether the lasting
        // "ld" cookie is kept.
        if (remember)
            login.findViewById(R.id.remember_me).performClick();
        login.findViewById(R.id.submit).performClick();
        return login;
    }

    @Test
    public void loginFromMyAdsReturnsThereAndRegistersDevice() throws Exception {
        UserAdsActivity myAds = Robolectric.buildActivity(UserAdsActivity.class).setup().get();
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // My ads, with no user logged in, starts the login screen for a result once the server has
        // answered, so the shadow is polled for that request.
        waitUntil(() -> (asked[0] = shadowOf(myAds).getNextStartedActivityForResult()) != null);
        assertEquals(LoginActivity.class.getName(), asked[0].intent.getComponent().getClassName());

        LoginActivity login = login(asked[0].intent, "user@example.com", "qwerty12", true);
        waitUntil(login::isFinishing);
        assertEquals(App.getContext().getString(R.string.login_success_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("user@example.com", User.getSavedUserName());
        // The "ld" cookie is stored because remember me was ticked.
        assertEquals("ld", App.getCookiesDao().queryForEq("name", "ld").get(0).getName());

        // Hands the login's result intent back to my ads as the answer to its request; it then
        // loads the user's ads, and "Один владелец" is text from one of them.
        shadowOf(myAds).receiveResult(asked[0].intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        waitUntil(() -> textOf(myAds.getWindow().getDecorView()).contains("Один владелец"));

        // The app registers this Firebase token with the server after the login.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The test server keeps registered devices in a private "devices" map keyed by token, read
        // here by reflection.
        Field stored = ApiServer.class.getDeclaredField("devices");
        stored.setAccessible(true);
        Map<?, ?> devices = (Map<?, ?>) stored.get(server);
        // Registration happens after the login has finished, so the map is polled until the token
        // appears.
        waitUntil(() -> {
            synchronized (server) { // the server stores under its own lock
                return devices.containsKey(token);
            }
        });
        // The device entry records the server id of the logged-in user, 1, stored as a Long.
        assertEquals(1L, ((Map<?, ?>) devices.get(token)).get("user"));
    }

    @Test
    public void wrongPasswordShowsMessageAndStays() throws Exception {
        // the app's own request code (while no screen sends requests): a wrong password is 103, the right
        // one 100 with the user; the server's lasting "ld" cookie comes only with "remember me"
        assertEquals(103, RequestsToServer.login("user@example.com", "qwerty", false).code);
        assertNull(User.getSavedUser());
        // A phone number works as the login too, and leads to server id 1.
        assertEquals(100, RequestsToServer.login("+7 900 100-20-30", "qwerty12", false).code);
        assertEquals(1, User.getSavedUser().getServerId());
        assertTrue(App.getCookiesDao().queryForEq("name", "ld").isEmpty());
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", true).code);
        assertEquals(1, App.getCookiesDao().queryForEq("name", "ld").size());

        // The same wrong password through the screen shows the server's message in a dialog and
        // leaves the screen open.
        LoginActivity login = login(new Intent(App.getContext(), LoginActivity.class), "user@example.com", "wrong", false);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Неверный логин или пароль"));
        assertFalse(login.isFinishing());
    }
}
