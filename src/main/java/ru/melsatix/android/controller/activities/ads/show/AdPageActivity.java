/*
 * Hosts a single ad's page as an AdFragment inside MainActivity's layout and swaps in
 * AdContactsFragment when contacts are requested. The fragment reference is kept so that a
 * successful save or login result can make it reload the ad.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.show.AdContactsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.model.Report;

public class AdPageActivity extends MainActivity implements AdFragment.OnContactsClickListener {

	/* ad view fragment link to use it's methods with activity */
	private AdFragment fragment;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		fragment = new AdFragment();
		// The fragment is stored in the field before MainActivity's onCreate receives it, so
		// onActivityResult can reach the same object.
		onCreate(savedInstanceState, fragment, false);

		Report.sendAnalyticsEvent("select_content", "Ads",
			"ShowType", "OneColumn");
	}


	@Override
	public void refresh() {
		/* ask the ad screens to reload their data */
		Intent intent = new Intent(App.getContext().getString(R.string.intent_filter_manage_ad));
		// Broadcasts the manage-ad action named in string resources instead of recreating this
		// screen.
		App.getContext().sendBroadcast(intent);
	}


	/**
	 * leaves the contacts screen, closes the menu if it is open, otherwise releases the ad and finishes
	 */
	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);

		// When the contacts fragment is on top, back goes to MainActivity's default handling.
		if (f != null && f instanceof AdContactsFragment)
			super.onBackPressed();
		else if (menuOpen && !ActivityShowHelper.isXlargeOrLargeLandscape()) toggleMenu(true);
		else {
			// Before finishing, the ad fragment frees its data and is detached.
			if (contentFragment instanceof AdFragment) {
				((AdFragment) contentFragment).removeFromMemory();
				contentFragment.onDetach();
			}
			finish();
		}
	}


	@Override
	public void onContactsClick() {
		replaceContentFragment(R.id.content, new AdContactsFragment());
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Either a successful ad save or a successful login reloads the ad on screen.
		if (requestCode == REQUEST_CODE_SAVE_AD &&
			resultCode == RESULT_OK) {
			if (fragment != null) fragment.refreshAd();
		}

		if (requestCode == REQUEST_CODE_LOGIN_PAGE &&
				resultCode == RESULT_OK) {
			if (fragment != null) fragment.refreshAd();
		}
	}

}
