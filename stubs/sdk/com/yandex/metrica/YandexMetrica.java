/*
 * Stand-in for the Yandex Metrica SDK (served, but it reports to a server off this machine): it
 * reports nowhere; each report goes to the log instead.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activated for " + context.getPackageName() + " " + config.appVersion
                + ", api key " + config.apiKey + ", crash reporting " + config.crashReporting
                + ", native crash reporting " + config.nativeCrashReporting);
    }

    /**
     * The SDK registers activity lifecycle callbacks here to resume and pause sessions by itself;
     * this stub only logs, so sessions appear only through explicit resumeSession and pauseSession
     * calls.
     */
    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking for " + application.getPackageName());
    }

    public static void resumeSession(Activity activity) {
        Log.d(TAG, "session resumed in " + activity.getLocalClassName());
    }

    public static void pauseSession(Activity activity) {
        Log.d(TAG, "session paused in " + activity.getLocalClassName());
    }

    public static void reportError(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.d(TAG, eventName + " " + attributes);
    }
}
