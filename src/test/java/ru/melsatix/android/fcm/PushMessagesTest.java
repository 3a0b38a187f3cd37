/*
 * Delivers Firebase messaging intents straight to the service that the manifest declares for the
 * messaging event action, and inspects what follows. A message for the logged-in user posts one
 * notification on the messages channel, with its title and a large icon. Sending its content
 * intent starts an activity chosen by the click_action URI: an ad page or the ad desk. A message
 * for another user posts nothing. A token delivered while logged out is not registered on the
 * server. The next token, delivered after login, is stored with the user and this app's version
 * code.
 */
package ru.melsatix.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and device tokens, handed by the system to the service that the manifest declares. */
public class PushMessagesTest extends AppTestBase {

    private static void logIn() {
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", false).code);
    }

    /** Starts the manifest's messaging service with an intent, as the system does. */
    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) throws Exception {
        // Resolving the service by action and package finds the class the manifest declares, so
        // the test doesn't name it.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.getContext().getPackageName());
        String service = App.getContext().getPackageManager().resolveService(event, 0).serviceInfo.name;
        // create followed by startCommand runs the service's start lifecycle with the given
        // intent, using flags 0 and start id 1.
        Robolectric.buildService((Class<? extends Service>) Class.forName(service), intent).create().startCommand(0, 1);
    }

    /**
     * Builds a data message as intent extras. The user extra is the recipient id, click_action is
     * the URI opened on tap, and icon points at the local server's port.
     */
    private static Intent message(String user, String clickAction) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "site").putExtra("user", user)
                .putExtra("title", "Новое сообщение").putExtra("body", "Вам ответили на объявление")
                .putExtra("click_action", clickAction).putExtra("icon", "http://localhost:" + server.port() + "/img/push.png");
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The activity that the tap on a notification starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent records the activity it starts, which nextStarted then
        // returns.
        notification.contentIntent.send();
        return nextStarted();
    }

    @Test
    public void messageForTheUserShowsNotificationWhoseTapOpensTheAd() throws Exception {
        logIn();
        deliver(message("1", "http://news.example/ad-91007"));

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("messages", notification.getChannelId());
        assertEquals("Новое сообщение", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());

        Intent open = tap(notification);
        assertEquals(Uri.parse("http://news.example/ad-91007"), open.getData());
        // The tapped intent carries a URI rather than a class, so its target is found by resolving
        // it through the package manager.
        assertEquals(AdPageActivity.class.getName(),
                App.getContext().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void messageForAnotherUserIsIgnored() throws Exception {
        logIn();
        // User 2 is not the logged-in user, so no notification is posted; the same message for
        // user 1 then shows one.
        deliver(message("2", "http://news.example/ads?rubric=901"));
        assertTrue(notifications().isEmpty());

        deliver(message("1", "http://news.example/ads?rubric=901"));
        Intent open = tap(notifications().get(0));
        assertEquals(AdsDeskActivity.class.getName(),
                App.getContext().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void newTokenIsRegisteredForTheLoggedInUser() throws Exception {
        RequestsToServer.logout();
        // System.nanoTime makes both tokens distinct from any device registered earlier on the
        // same server.
        String first = "token-" + System.nanoTime(), second = first + "-2";
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", first));

        logIn();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", second));
        // Registration happens in the background, so the server is polled for the second token.
        waitUntil(() -> server.device(second) != null);
        assertEquals(1L, server.device(second).get("user"));
        assertEquals(String.valueOf(App.getThisVersionCode()), server.device(second).get("appVersion"));
        // The token delivered while logged out was never registered.
        assertNull(server.device(first));
    }
}
