/*
 * Configures the shared account form for the profile page with the settings title, which also
 * brings in the change-user and logout header. It also sets the profile load and save paths and a
 * save-specific success text, all before the parent setup runs.
 */
package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

/**
 * Фрагмент с формой настройки аккаунта
 */
public class AccountSettingsFragment extends AccountFormFragment {
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        pageTitle = App.getContext().getString(R.string.user_settings_title);
        actionGetUrl = "/profile";
        actionPostUrl = "/profile/save-profile";
        successMessage = App.getContext().getString(R.string.save_success_msg);
        super.initFragment(inflater, savedInstanceState);
    }
}
