/*
 * Turns Firebase data messages into system notifications and keeps the device token registered
 * with the server. onCreate prepares the shared NotificationManager and a high-importance channel
 * that onMessageReceived later posts to. A message is dropped if it is for another user, has no
 * title, or arrives when no manager exists. Tokens flow from onNewToken or refreshFcm through
 * needToSend to sendRegistrationToServer, which records the token and user id in App.appState on
 * status 100 so the same pair is not sent again. Tokens given to onNewToken are also kept in a
 * private preferences file.
 */
package ru.melsatix.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.AppState;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.server.retrofit.FcmClient;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;

public class CmltFirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "FCM-Service";

    private static final String DEFAULT_CHANNEL_ID = "messages";
    private static final String DEFAULT_CHANNEL_DESCRIPTION = "Сообщения от Камелота";

    /**
     * Holds the pending token-registration subscription; it is cleared before each new
     * registration and when the service is destroyed.
     */
    static CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Static, so the static methods and later service instances share it. It stays null if
     * onCreate could not obtain it, and onMessageReceived then drops every message.
     */
    private static NotificationManager notificationManager = null;

    public static final String SHARED_PREFERENCE_NAME = "ru.melsatix.fcm";
    static String TOKEN_SP_KEY = "fcmToken";

    /**
     * Set after the first token-fetch failure is reported, so later failures are neither logged
     * nor reported while it stays true.
     */
    public static volatile boolean wasSentToAnalytics = false;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Report.sendExceptionReport("FCM Notification Manager creation error.");
                return;
            }

            // Notification channels exist only from Android 8.0 on. The channel is created once,
            // and an existing one is reused unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification onCreate exception.", ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            Log.d(LOG_TAG, "Refreshed token: " + token);
            // The token is stored before the send check, so the preferences copy holds the newest
            // token even when nothing is sent.
            saveTokenToSharedPreferences(token);

            // Если токен не изменился, то повторная отправка его на сервер не нужна
            if (needToSend(token)) {
                sendRegistrationToServer(token);
            }
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification onNewToken exception.", ex);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            super.onMessageReceived(remoteMessage);
            Log.d(LOG_TAG, "Message received from: " + remoteMessage.getFrom());

            String title = null;
            String body = null;
            String url = null;
            String icon = null;

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(LOG_TAG, "Message data: " + remoteMessage.getData());
                try {
                    // If the "user" field is missing or not a number, parsing throws, the check is
                    // skipped and the message is still shown.
                    Long userId = Long.parseLong(remoteMessage.getData().get("user"));
                    long userId2 = AppState.getInstance().getUserId();
                    // A value of -1 means the in-memory state has no user, so the id saved under
                    // "userId" in the app preferences file is used instead.
                    if (userId2 == -1)
                        userId2 = getSharedPreferences(
                                getString(R.string.preference_file_key), Context.MODE_PRIVATE).getLong("userId", -1);
                    // For example, a message for user 7 is dropped when the app user is 5 and
                    // shown when the app user is 7.
                    if (userId != null && !userId.equals(userId2)) {
                        Log.d(LOG_TAG, "Wrong user. Message user: " + userId + ", app user: " + userId2);
                        return;
                    }
                } catch (Exception ignored) {}

                title = remoteMessage.getData().get("title");
                body = remoteMessage.getData().get("body");
                url = remoteMessage.getData().get("click_action");
                icon = remoteMessage.getData().get("icon");
            }

            // Messages without a data payload leave title null and end here, as do those with a
            // blank title.
            if (notificationManager == null || StringUtils.isBlank(title))
                return;

            Bitmap bitmap = null;
            try {
                // A missing or invalid icon URL, or a failed download, lands in the empty catch,
                // and the notification is posted without a large icon.
                URL imgUrl = new URL(icon);
                HttpURLConnection connection = (HttpURLConnection) imgUrl.openConnection();
                connection.setDoInput(true);
                connection.setReadTimeout(30000);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (Throwable ignored) {}
                    }
                }
            } catch (Exception ignored) {}

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true);

            if (bitmap != null)
                notificationBuilder.setLargeIcon(bitmap);

            // If parsing fails, as for a missing click_action, uri stays null and tapping the
            // notification opens nothing.
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception ignored) {}

            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(contentIntent);
            }

            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, notificationBuilder.build());
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification onMessageReceived exception.", ex);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    public static void sendRegistrationToServer(String token) {
        try {
            // Disposes any earlier registration still in flight, so only the newest request can
            // update the stored token state.
            compositeDisposable.clear();
            FcmClient fcmClient = RetrofitManager.getInstance().getFcmClient();
            if(fcmClient != null){
                Log.d(LOG_TAG, "send token to server");
                Disposable subscribe = fcmClient.registerToken(token, String.valueOf(App.getThisVersionCode()))
                        .subscribeOn(Schedulers.single())
                        .subscribe(response -> {
                                    Log.d(LOG_TAG, "Api response status = " + response.status);
                                    // Only status 100 counts as success. The token and the current
                                    // user id are then saved, which makes needToSend return false
                                    // for the same pair afterwards.
                                    if(response.status == null || response.status != 100)
                                        Report.sendExceptionReport("Retrofit fcmClient.registerToken status is not ok. status = " + response.status);
                                    else {
                                        App.appState.setFcmToken(token);
                                        App.appState.setFcmUserId(App.appState.getUserId());
                                    }
                                    },
                                throwable -> Report.sendExceptionReport("Retrofit fcmClient.registerToken error.", throwable));
                compositeDisposable.add(subscribe);
            }
            else {
                Report.sendExceptionReport("Retrofit fcmClient = null");
            }
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification sendRegistrationToServer exception.", ex);
        }
    }

    public static void refreshFcm(boolean force) {
        // The listener runs when the Firebase token lookup completes. Passing force skips the
        // needToSend check, so even an unchanged token is sent again.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if (!wasSentToAnalytics) {
                    Log.w(LOG_TAG, "getInstanceId failed.", task.getException());
                    Report.sendExceptionReport("FCM getInstanceId error.", task.getException());

                    wasSentToAnalytics = true;
                }
                return; // Выходим, если не удалось получить токен
            }
            if (task.getResult() == null) {
                Log.w(LOG_TAG, "getInstanceId result is null.");
                Report.sendExceptionReport("FCM getInstanceId is null.");
                return; // Выходим, если не удалось получить токен
            }

            String token = task.getResult();
            Log.d(LOG_TAG, "Token: " + token);

            // Если токен не изменился, то повторная отправка его на сервер не нужна
            if (force || needToSend(token)) {
                sendRegistrationToServer(token);
            }
        });
    }

    /**
     * True only for a non-blank token and a logged-in user (id above 0) when the token or the user
     * differs from the last successful registration. For example, the same token with user 5
     * instead of registered user 3 gives true.
     */
    private static boolean needToSend(String token) {
        return StringUtils.isNotBlank(token) && App.appState.getUserId() > 0 &&
                (!token.equals(App.appState.getFcmToken()) || App.appState.getUserId() != App.appState.getFcmUserId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the disposable is static, this also cancels a pending registration started from
        // refreshFcm.
        compositeDisposable.clear();
    }

    public static void saveTokenToSharedPreferences(String value) {
        try {
            SharedPreferences sharPref = App.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Service.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharPref.edit();
            editor.putString(TOKEN_SP_KEY, value);
            editor.apply();
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification saveTokenToSharedPreferences exception.", ex);
        }
    }

    public static String readTokenFromSharedPreferences() {
        try {
            SharedPreferences sharPref = App.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Service.MODE_PRIVATE);
            // Gives an empty string when no token was saved and null when reading fails.
            String result = sharPref.getString(TOKEN_SP_KEY, "");
            return result;
        } catch (Throwable ex) {
            Log.d(LOG_TAG, "Notification readTokenFromSharedPreferences exception.", ex);
            return null;
        }
    }
}
