/*
 * Checks that the broadcast the system sends after the app is updated makes the app drop the
 * server settings a developer stored. The app then falls back to the built-in host, ports, API
 * version and HTTPS flag. The test writes the preferences, delivers the broadcast, runs the main
 * looper, then reads each value back through Settings.
 */
package ru.melsatix.android.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.model.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** After an update of the app the developer server settings go back to the built-in ones. */
public class UpgradeReceiverTest extends AppTestBase {

    @Test
    public void packageReplacedDropsTheDeveloperServerSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // commit rather than apply writes at once, so the values are in place before Settings
        // reads them.
        prefs.edit().putString(App.getContext().getString(R.string.setting_api_host), "10.0.2.2")
                .putString(App.getContext().getString(R.string.setting_api_version), "0")
                .putBoolean(App.getContext().getString(R.string.setting_https_only), true).commit();
        // Confirms the stored settings are in effect before the broadcast: with them the HTTP port
        // is the test server's, not the built-in 8080.
        assertEquals(server.port(), Settings.apiServerHTTPport());

        App.getContext().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); // what the system sends
        // The receiver runs only when the main looper's queued work is processed; without idling,
        // the assertions below would still see the developer values.
        ShadowLooper.idleMainLooper();

        assertEquals("localhost", Settings.apiServerHost());
        assertEquals(8080, Settings.apiServerHTTPport());
        assertEquals(8080, Settings.apiServerHTTPSport());
        assertEquals("1", Settings.getApiVersion());
        assertFalse(Settings.isUseHttpsOnly());
    }
}
