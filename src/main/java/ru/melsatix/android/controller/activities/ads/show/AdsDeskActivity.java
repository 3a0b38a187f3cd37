/*
 * Shows the ad list in AdsDeskFragment and opens ad contacts in the right-hand pane. It reloads by
 * restarting itself with the list's current filters and rubric.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.show.AdContactsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdsDeskFragment;
import ru.melsatix.android.model.Report;

public class AdsDeskActivity extends MainActivity implements AdFragment.OnContactsClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, new AdsDeskFragment(), true);

		// Reports a three-column layout only for large or extra-large screens in landscape; every
		// other case is reported as one column.
		Report.sendAnalyticsEvent("select_content", "Ads",
			"ShowType", ActivityShowHelper.isLandscape() &&
				(ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()) ?
					"ThreeColumns" : "OneColumn");
	}


	@Override
	public void refresh() {
		// Starting an activity from the application context rather than from an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(App.getContext(), AdsDeskActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Filters and rubric are carried over only when the content is an AdsDeskFragment;
		// otherwise the new instance starts without them.
		if (contentFragment instanceof AdsDeskFragment)
			intent.putExtra(App.getContext().getString(R.string.filters_extra_name),
				((AdsDeskFragment) contentFragment).getFilters())
				.putExtra(App.getContext().getString(R.string.rubric_extra_name),
					(Parcelable) ((AdsDeskFragment) contentFragment).getRubric());

		// This instance finishes before its replacement starts, so the restart does not leave two
		// copies on the stack.
		finish();
		App.getContext().startActivity(intent);
	}


	@Override
	public void onContactsClick() {
		replaceContentFragment(R.id.content_right, new AdContactsFragment());
	}

}
