/*
 * Preference screen that loads the app settings and keeps each list or text preference's summary
 * showing its current value. It rebuilds the API client when a connection setting changes. A
 * hidden set of developer preferences is appended after a quick run of taps on the changes-dialog
 * preference. The change listener is registered only between onResume and onPause, so onResume
 * also refreshes the list summaries to cover changes made while the screen was in the background.
 */
package ru.melsatix.android.controller.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;

public class SettingsActivity
        extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Kept as fields so that onResume and onSharedPreferenceChanged can set their summaries to the
     * chosen entry text.
     */
    private ListPreference notepadAutoSync;
    private ListPreference historyPeriod;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);

        notepadAutoSync = (ListPreference) findPreference(App.getContext()
                                                                  .getString(R.string.setting_auto_sync_min_period));
        historyPeriod = (ListPreference) findPreference(App.getContext()
                                                                .getString(R.string.setting_ad_history_save_period));

        Preference changesDialogPreference = findPreference(App.getContext()
                                                                    .getString(R.string.setting_show_changes_dialog_at_startup));
        // Taps are counted inside a 3000 ms window that opens with the first tap after a longer
        // gap. That tap sets time and resets clickCount to 0. Each later tap inside the window
        // adds one, so the sixth tap reaches 5 and unlocks the developer preferences.
        changesDialogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            int clickCount;
            long time;

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if (System.currentTimeMillis() - time > 3000)
                {
                    time = System.currentTimeMillis();
                    clickCount = 0;
                }
                else
                {
                    clickCount++;
                    if (clickCount >= 5 && System.currentTimeMillis() - time <= 3000)
                    {
                        // The null check stops the developer preferences from being added a second
                        // time when more taps follow.
                        if (findPreference(App.getContext().getString(R.string.setting_api_host)) == null)
                        {
                            addPreferencesFromResource(R.xml.app_settings_dev);
                            EditTextPreference apiHostPreference =
                                    (EditTextPreference) SettingsActivity.this.findPreference(
                                            App.getContext().getString(R.string.setting_api_host));
                            apiHostPreference.setSummary(apiHostPreference.getText());
                        }
                    }
                }
                // Returning false keeps the preference's normal click handling.
                return false;
            }
        });

        Preference sendGoogleAnalyticsPreference =
                findPreference(App.getContext().getString(R.string.setting_send_google_analytics));
        // The checkbox value is applied right away to Firebase Analytics collection and to the
        // App.yandexMetrikaEnabled flag, so one setting drives both.
        sendGoogleAnalyticsPreference.setOnPreferenceClickListener(preference -> {
            boolean sendGoogleAnalytics = ((CheckBoxPreference)preference).isChecked();
            App.getGoogleFirebaseAnalytics().setAnalyticsCollectionEnabled(sendGoogleAnalytics);
            App.yandexMetrikaEnabled = sendGoogleAnalytics;
            return false;
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshed here because the listener was not registered while the activity was paused.
        notepadAutoSync.setSummary(notepadAutoSync.getEntry());
        historyPeriod.setSummary(historyPeriod.getEntry());

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals(App.getContext().getString(R.string.setting_auto_sync_min_period)))
            notepadAutoSync.setSummary(notepadAutoSync.getEntry());
        else if (key.equals(App.getContext().getString(R.string.setting_ad_history_save_period)))
            historyPeriod.setSummary(historyPeriod.getEntry());
        else if (key.equals(App.getContext().getString(R.string.setting_api_host)))
        {
            EditTextPreference apiHostPreference = (EditTextPreference) findPreference(
                    App.getContext().getString(R.string.setting_api_host));
            apiHostPreference.setSummary(apiHostPreference.getText());
            RetrofitManager.getInstance().refreshApiClient();
        }
        else if (key.equals(App.getContext().getString(R.string.setting_api_http_port)))
        {
            EditTextPreference apiHttpPort = (EditTextPreference) findPreference(
                    App.getContext().getString(R.string.setting_api_http_port));
            apiHttpPort.setSummary(apiHttpPort.getText());
            RetrofitManager.getInstance().refreshApiClient();
        }
        else if (key.equals(App.getContext().getString(R.string.setting_api_https_port)))
        {
            EditTextPreference apiHttpsPort = (EditTextPreference) findPreference(
                    App.getContext().getString(R.string.setting_api_https_port));
            apiHttpsPort.setSummary(apiHttpsPort.getText());
            RetrofitManager.getInstance().refreshApiClient();
        }
        else if (key.equals(App.getContext().getString(R.string.setting_api_version)))
        {
            EditTextPreference apiVersion =
                    (EditTextPreference) findPreference(App.getContext()
                                                            .getString(R.string.setting_api_version));
            apiVersion.setSummary(apiVersion.getText());
        }
        else if (key.equals(App.getContext().getString(R.string.setting_https_only)))
        {
            CheckBoxPreference apiHttpsOnly = (CheckBoxPreference) findPreference(
                    App.getContext().getString(R.string.setting_https_only));
            apiHttpsOnly.setChecked(apiHttpsOnly.isChecked());
            RetrofitManager.getInstance().refreshApiClient();
        }
    }
}
