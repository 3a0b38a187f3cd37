/*
 * Sets up the registration form: the shared account form gets the registration title, "/register"
 * for both GET and POST, and the registration success text, and the top action bar is hidden.
 */
package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;

public class RegisterFormFragment extends AccountFormFragment {
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        pageTitle = App.getContext().getString(R.string.register_title);
        actionGetUrl = "/register";
        actionPostUrl = "/register";
        successMessage = App.getContext().getString(R.string.register_success_msg);

        // The configuration is assigned first, so the base class builds the page with these
        // values.
        super.initFragment(inflater, savedInstanceState);
    }

    @Override
    protected void onActionBarCreated(ActionbarLayout actionbarLayout, BottomActionBarLayout bottomActionBarLayout) {
        // Only the top bar is hidden; the bottom action bar passed in is left untouched.
        actionbarLayout.setVisibility(View.GONE);
    }
}
