/*
 * Removes the stored API connection settings (host, HTTP and HTTPS ports, API version and the
 * HTTPS-only flag) from the default shared preferences whenever this receiver gets a broadcast.
 */
package ru.melsatix.android.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Keys are resolved through App.getContext rather than the passed context, and commit
        // writes synchronously, so the keys are gone before onReceive returns.
        editor.remove(App.getContext().getString(R.string.setting_api_host))
                .remove(App.getContext().getString(R.string.setting_api_http_port))
                .remove(App.getContext().getString(R.string.setting_api_https_port))
                .remove(App.getContext().getString(R.string.setting_api_version))
                .remove(App.getContext().getString(R.string.setting_https_only))
                .commit();
    }
}
