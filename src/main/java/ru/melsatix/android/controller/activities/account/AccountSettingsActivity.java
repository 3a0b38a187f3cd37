/*
 * Opens the account settings screen by handing a new AccountSettingsFragment to the shared
 * MainActivity setup, with its boolean flag false.
 */
package ru.melsatix.android.controller.activities.account;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.account.AccountSettingsFragment;

public class AccountSettingsActivity extends MainActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new AccountSettingsFragment(), false);
    }
}
