/*
 * Configures the account form for confirming a contact: the form loads for one contact id and
 * posts to the confirm path. The id survives recreation through saved state. On success,
 * AccountFormFragment treats this class specially and shows a confirmation dialog.
 */
package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

/**
 * Второй шаг в восстановлении пароля
 */
public class ContactConfirmFragment extends AccountFormFragment {
    private static final String STATE_CONTACT_ID = "contactId";

    private Long contactId;

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // An id set through setContactId before creation takes precedence; the saved id is used
        // only when none was set.
        if (contactId == null && savedInstanceState != null && savedInstanceState.containsKey(STATE_CONTACT_ID)) {
            contactId = savedInstanceState.getLong(STATE_CONTACT_ID);
        }
        pageTitle = App.getContext().getString(R.string.contact_confirm_title);
        // The GET path is rebuilt on each initFragment call, so contactId must be set or restored
        // before this line.
        actionGetUrl = "/show-confirm?contact=" + contactId;
        actionPostUrl = "/confirm";
        successMessage = App.getContext().getString(R.string.password_recovery_success_msg_phone);
        super.initFragment(inflater, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null id is saved, because putLong takes a primitive value.
        if (contactId != null) {
            outState.putLong(STATE_CONTACT_ID, contactId);
        }
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getContactId() {
        return contactId;
    }
}
