/*
 * Shows recently opened ads and logs which column layout is in use. When the ad fragment reports a
 * contacts click, it opens the ad's contacts in the right-hand pane.
 */
package ru.melsatix.android.controller.activities.ads.saved;

import android.os.Bundle;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.saved.LastOpenAdsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdContactsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.model.Report;

public class LastOpenAdsActivity extends MainActivity implements AdFragment.OnContactsClickListener {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new LastOpenAdsFragment(), true);

        // The layout is "ThreeColumns" only in landscape on large or xlarge screens. For example,
        // a portrait tablet logs "OneColumn".
        Report.sendAnalyticsEvent(
                "select_content",
                "Ads",
                "ShowType",
                ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()) ? "ThreeColumns" : "OneColumn");
    }

    @Override
    public void onContactsClick() {
        // Replaces whatever fragment the right pane currently shows.
        replaceContentFragment(R.id.content_right, new AdContactsFragment());
    }
}
