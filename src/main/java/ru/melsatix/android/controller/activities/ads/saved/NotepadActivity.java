/*
 * Shows the saved-ads notepad with the same layout logging and contacts pane as the recent-ads
 * screen. The search key opens the notepad filters screen, and the notepad closes itself when
 * login does not succeed.
 */
package ru.melsatix.android.controller.activities.ads.saved;

import android.content.Intent;
import android.os.Bundle;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.saved.NotepadFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdContactsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.model.Report;

public class NotepadActivity extends MainActivity implements AdFragment.OnContactsClickListener {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new NotepadFragment(), true);

        Report.sendAnalyticsEvent(
                "select_content",
                "Ads",
                "ShowType",
                ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()) ? "ThreeColumns" : "OneColumn");
    }

    @Override
    public boolean onSearchRequested() {
        // The activity is started from the application context, so NEW_TASK is required. Returning
        // true marks the search request as handled.
        App.getContext().startActivity(new Intent(App.getContext(), NotepadFiltersActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super handles the result first. A login result that is not OK, or that has no data, then
        // closes the notepad.
        if (requestCode == REQUEST_CODE_LOGIN_PAGE && (resultCode != RESULT_OK || data == null))
            finish();
    }

    @Override
    public void onContactsClick() {
        // Contacts open in the right-hand pane, replacing its current fragment.
        replaceContentFragment(R.id.content_right, new AdContactsFragment());
    }
}
