/*
 * Builds a three-tab information page whose tab and fragment titles come from string resources.
 * initFragment sets the titles after the base setup. addTabsFragment then fills each tab's content
 * container with its own child fragment in a single fragment transaction. Every child gets the
 * parent's loading indicator.
 */
package ru.melsatix.android.controller.fragments.info;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.BaseTabsFragment;
import ru.melsatix.android.controller.fragments.MainFragment;

public class InfoTabsFragment extends BaseTabsFragment {

	// -------------------------------------------------------------------
	// Overridden methods and callback methods
	// -------------------------------------------------------------------

	@Override
	public View getMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.page_tabs_navigation, container, false);
	}

	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		super.initFragment(inflater, savedInstanceState);
		setHasOptionsMenu(true);

		// Only this tab title goes through Html.fromHtml, so markup in that resource is shown as
		// styled text; tabTitles must hold at least three entries for indices 0 to 2.
		tabTitles[0].setText(Html.fromHtml(App.getContext().getString(
				R.string.about_app_page_title)));
		tabTitles[1].setText(App.getContext().getString(
				R.string.about_company_page_title));
		tabTitles[2].setText(App.getContext().getString(
				R.string.dev_contacts_title));

		// The same resource becomes a plain string here, because toString drops the styling that
		// fromHtml produced.
		setFragmentTitle(Html.fromHtml(
				App.getContext().getString(R.string.about_app_page_title))
				.toString());
	}

	// -------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------

	@Override
	protected void addTabsFragment() {
		// Without the activity there is no fragment manager, so no tab gets a child fragment.
		if (weakMainActivity.get() == null) {
			return;
		}
		MainFragment appInfo = new AppInfoFragment();
		appInfo.setLoadingProgress(loadingProgress);

		MainFragment companyInfo = new CompanyInfoFragment();
		companyInfo.setLoadingProgress(loadingProgress);

		MainFragment devContacts = new DevelopersContactsFragment();
		devContacts.setLoadingProgress(loadingProgress);

		// Each child is added under the tag tab-0, tab-1 or tab-2, matching its index in
		// tabContents.
		weakMainActivity
				.get()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(tabContents[0].getId(), appInfo, "tab-0")
				.replace(tabContents[1].getId(), companyInfo, "tab-1")
				.replace(tabContents[2].getId(), devContacts, "tab-2").commit();

	}

}
