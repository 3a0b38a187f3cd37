/*
 * Covers the settings screen opened from the side menu and the developer preferences it hides
 * until "show changes at startup" is tapped repeatedly. It checks that changing the API host
 * updates Settings, shows the host as the summary and replaces the Retrofit FcmClient. It also
 * checks that plain HTTP requests ignore the HTTPS port. The second test stores an auto-sync
 * period, starts the daemons by hand, and waits for the notepad to sync.
 */
package ru.melsatix.android.controller;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.SettingsActivity;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.retrofit.FcmClient;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/** The settings screen from the menu, its hidden developer settings, and the notepad daemon that App starts. */
public class SettingsTest extends AppTestBase {

    @Test
    public void menuSettingsThenHiddenServerSettingsRebuildRetrofit() throws Exception {
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.main_menu_items);
        // The row at adapter position 7 is triggered by an ACTION_UP touch event rather than
        // performClick.
        menu.getAdapter().getView(7, null, menu).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = nextStarted();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        for (int key : new int[]{R.string.setting_auto_sync_min_period, R.string.setting_ad_history_save_period,
                R.string.setting_not_load_images, R.string.setting_send_google_analytics, R.string.setting_check_has_updates})
            assertNotNull(settings.findPreference(App.getContext().getString(key)));
        String hostKey = App.getContext().getString(R.string.setting_api_host);
        // The host preference is absent until the hidden settings are unlocked.
        assertNull(settings.findPreference(hostKey));

        // a first tap, then five more within 3 s, on "show changes at startup"
        ListView list = settings.getListView();
        // "Show changes at startup" is the last item in the list.
        int changes = list.getAdapter().getCount() - 1;
        // The six clicks run back to back, so they fall inside the time window.
        for (int tap = 0; tap < 6; tap++)
            list.performItemClick(null, changes, 0);
        EditTextPreference host = (EditTextPreference) settings.findPreference(hostKey);
        assertEquals("localhost", host.getText());

        FcmClient before = RetrofitManager.getInstance().getFcmClient();
        host.setText("127.0.0.1");
        assertEquals("127.0.0.1", Settings.apiServerHost());
        assertEquals("127.0.0.1", host.getSummary());
        // A new FcmClient after the host change shows Retrofit was rebuilt for the new host.
        assertNotSame(before, RetrofitManager.getInstance().getFcmClient());

        // plain HTTP goes to the HTTP port, whatever the HTTPS port is
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_api_https_port), String.valueOf(portWhereNothingListens())).commit();
        // 102 is an answer from the server, which proves the request went over HTTP while the
        // HTTPS port points where nothing listens.
        assertEquals(102, RequestsToServer.checkUserLogged().code);
    }

    @Test
    public void notepadDaemonSyncsWhenAPeriodIsSet() throws Exception {
        RequestsToServer.login("user@example.com", "qwerty12", true);
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_auto_sync_min_period), "900000").commit();
        App.initDaemons(); // as App.onCreate does
        // The sync runs in the background, so the test waits until two ads are marked notepaded.
        // SQLException is checked, so it is rethrown unchecked to fit the lambda.
        waitUntil(() -> {
            try {
                return App.getAdsDao().queryForEq("notepaded", true).size() == 2;
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
