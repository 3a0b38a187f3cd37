/*
 * Hosts the advanced search form. It reloads by restarting itself with the form's filters and
 * rubric choices copied into the new intent.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.show.AdvancedSearchFormFragment;

public class AdsFiltersActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, new AdvancedSearchFormFragment(), false);
	}


	@Override
	public void refresh() {
		Intent intent = new Intent(App.getContext(), AdsFiltersActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (contentFragment instanceof AdvancedSearchFormFragment) {
			AdvancedSearchFormFragment fragment = (AdvancedSearchFormFragment) contentFragment;

			if (fragment.filters != null) {
				ArrayList filters;

				// Copying under filtersSync takes a snapshot that cannot change while it is
				// written into the intent.
				synchronized (fragment.filtersSync) {
					filters = new ArrayList<>(fragment.filters);
				}

				// The copy is a raw ArrayList, so it is passed to putParcelableArrayListExtra
				// without a type check on its elements.
				intent.putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), filters);
			}

			// The rubric, parent rubric and parent rubric list are added whenever the content is
			// the search form, even when filters is null.
			intent
				.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) fragment.rubric)
				.putExtra(App.getContext().getString(R.string.parent_rubric_extra_name), (Parcelable) fragment.parentRubric)
				.putParcelableArrayListExtra(App.getContext().getString(R.string.parent_rubrics_extra_name), fragment.parentRubricsList);
		}

		finish();
		App.getContext().startActivity(intent);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login result saves the current filters and skips MainActivity's handling;
		// every other result goes to super.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN_PAGE &&
			resultCode != RESULT_CANCELED) {

			if (contentFragment instanceof AdvancedSearchFormFragment)
				((AdvancedSearchFormFragment) contentFragment).saveFilters();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
