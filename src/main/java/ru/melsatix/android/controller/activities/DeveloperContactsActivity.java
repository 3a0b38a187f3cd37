/*
 * Runs the same setup as AppInfoActivity, but the InfoTabsFragment is given setParameters(2, 3)
 * first.
 */
package ru.melsatix.android.controller.activities;

import android.os.Bundle;

import ru.melsatix.android.controller.fragments.info.InfoTabsFragment;

public class DeveloperContactsActivity extends MainActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        InfoTabsFragment fragment = new InfoTabsFragment();
        fragment.setParameters(2, 3);
        onCreate(savedInstanceState, fragment, false);
    }
}
