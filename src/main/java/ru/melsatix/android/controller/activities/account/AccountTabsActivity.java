/*
 * Base for screens built on AccountTabsFragment. Subclasses choose the starting tab through
 * onCreate(bundle, tab), and back either cancels and closes the screen or closes the side menu
 * first.
 */
package ru.melsatix.android.controller.activities.account;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.account.AccountTabsFragment;

public abstract class AccountTabsActivity extends MainActivity {
    void onCreate(final Bundle savedInstanceState, final int tab) {
        final AccountTabsFragment fragment = new AccountTabsFragment();

        fragment.setParameters(tab, 2);

        onCreate(savedInstanceState, fragment, false);
    }

    @Override
    public void onBackPressed() {
        // On layouts where isXlargeOrLargeLandscape is true the menu check is skipped, so back
        // always cancels there.
        if (!menuOpen || ActivityShowHelper.isXlargeOrLargeLandscape()) {
            setResult(RESULT_CANCELED);
            finish();
        } else
            toggleMenu(true);
    }
}
