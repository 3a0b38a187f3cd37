/*
 * Opens the contact confirmation screen for the contact id passed in the launching intent.
 */
package ru.melsatix.android.controller.activities.account;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.account.ContactConfirmFragment;

public class ContactConfirmActivity extends MainActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final ContactConfirmFragment fragment = new ContactConfirmFragment();

        // A missing "contactId" extra yields 0, which is passed to the fragment unchanged.
        fragment.setContactId(getIntent().getLongExtra("contactId", 0));

        onCreate(savedInstanceState, fragment, false);
    }
}
