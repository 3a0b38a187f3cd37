package ru.melsatix.android.controller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** App start-up: App.onCreate starts the analytics and metrics stand-ins, which then take the app's events. */
public class AppAnalyticsTest extends AppTestBase {

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void appStartActivatesAnalyticsThatTakeTheAppsEvents() {
        // App.onCreate has run (Robolectric creates the manifest's application): Metrica keyed by the manifest's meta-data
        assertTrue(logged("YandexMetrica", "activated for ru.melsatix 3.9.13, api key local-metrica-key"));
        assertTrue(App.yandexMetrikaEnabled);
        assertNotNull(App.getGoogleFirebaseAnalytics());

        Robolectric.buildActivity(FirstNotTabletActivity.class).setup();
        assertTrue(logged("FirebaseAnalytics", "select_content"));
        assertTrue(logged("YandexMetrica", "start MainActivity"));
    }
}
