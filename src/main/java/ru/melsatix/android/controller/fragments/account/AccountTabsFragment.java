/*
 * Shows the login and registration forms as two tabs, adds the base options menu, and titles the
 * page as the login page. addTabsFragment creates both form fragments, gives them this fragment's
 * progress indicator, and adds them to the first and second tab containers in one transaction.
 */
package ru.melsatix.android.controller.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.BaseTabsFragment;
import ru.melsatix.android.controller.fragments.MainFragment;

/**
 * Фрагмент с формами входа и регистрации
 */
public class AccountTabsFragment extends BaseTabsFragment {

    /**
     * Указывает View, который надо использовать для отрисовки фрагмента.
     *
     * @param inflater  Стандартный аргумент из метода onCreateView()
     * @param container Стандартный аргумент из метода onCreateView()
     * @return View, который будет отрисовываться
     */
    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_tabs_navigation, container, false);
    }


    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        super.initFragment(inflater, savedInstanceState);
        setHasOptionsMenu(true);

        // Index 0 is login and index 1 is registration, matching the containers used in
        // addTabsFragment.
        tabTitles[0].setText(App.getContext().getString(R.string.login_page_title));
        tabTitles[1].setText(App.getContext().getString(R.string.register_title));

        setFragmentTitle(App.getContext().getString(R.string.login_page_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.base, menu);
    }

    @Override
    protected void addTabsFragment() {
        // Without the activity there is no fragment manager to add the tabs to.
        if(weakMainActivity.get() == null) {
            return;
        }

        MainFragment loginForm = new LoginFormFragment();
        // Both child forms share this fragment's progress view, so either one's loading shows in
        // the same place.
        loginForm.setLoadingProgress(loadingProgress);
        MainFragment registerForm = new RegisterFormFragment();
        registerForm.setLoadingProgress(loadingProgress);

        // The tags "login" and "register" identify the two forms in the fragment manager.
        weakMainActivity.get().getSupportFragmentManager().
                beginTransaction().
                add(tabContents[0].getId(), loginForm, "login").
                add(tabContents[1].getId(), registerForm, "register").
                commit();
    }
}
