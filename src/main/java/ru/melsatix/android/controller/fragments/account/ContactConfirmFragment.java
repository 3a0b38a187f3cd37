package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

/**
 * Второй шаг в восстановлении пароля
 */
public class ContactConfirmFragment extends AccountFormFragment {
    private Long contactId;

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        pageTitle = App.getContext().getString(R.string.contact_confirm_title);
        actionGetUrl = "/show-confirm?contact=" + contactId;
        actionPostUrl = "/confirm";
        successMessage = App.getContext().getString(R.string.password_recovery_success_msg_phone);
        super.initFragment(inflater, savedInstanceState);
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getContactId() {
        return contactId;
    }
}
