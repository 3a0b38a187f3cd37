/*
 * Login screen, shown as the account tabs opened on tab 0.
 */
package ru.melsatix.android.controller.activities.account;

import android.os.Bundle;

public class LoginActivity extends AccountTabsActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, 0);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, so it is canceled even when super only closes the side
        // menu.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
