/*
 * Sets up the password recovery form by giving the shared account form its title, its GET and POST
 * path "/recover-password" and its success text, then letting the base class build the page.
 */
package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class RecoverPasswordFragment extends AccountFormFragment {
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        pageTitle = App.getContext().getString(R.string.password_recovery_title);
        actionGetUrl = "/recover-password";
        actionPostUrl = "/recover-password";
        successMessage = App.getContext().getString(R.string.password_recovery_success_msg);

        // The four fields are assigned before super.initFragment so they are already in place when
        // the base setup runs.
        super.initFragment(inflater, savedInstanceState);
    }
}
