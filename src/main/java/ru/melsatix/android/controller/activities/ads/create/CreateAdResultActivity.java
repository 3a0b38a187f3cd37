/*
 * Shows the outcome of creating an ad. On back it leaves for the new ad's page when an ad id is
 * known, or for the user's ad list otherwise.
 */
package ru.melsatix.android.controller.activities.ads.create;

import android.content.Intent;
import android.os.Bundle;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.UserAdsActivity;
import ru.melsatix.android.controller.fragments.ads.create.CreateAdResultFragment;
import ru.melsatix.android.model.utils.StringUtils;

public class CreateAdResultActivity extends MainActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new CreateAdResultFragment(), false);
    }

    @Override
    public void onBackPressed() {
        // Back only acts while the result fragment is shown, and super is not called, so
        // MainActivity's back handling never runs here.
        if (contentFragment instanceof CreateAdResultFragment) {
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            final Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty adId selects the ad list. Otherwise the id is passed in the id extra.
            if (StringUtils.isEmpty(((CreateAdResultFragment) contentFragment).adId))
                intent.setClass(App.getContext(), UserAdsActivity.class);
            else
                intent
                    .setClass(App.getContext(), AdPageActivity.class)
                    .putExtra(App.getContext().getString(R.string.id_extra_name), ((CreateAdResultFragment) contentFragment).adId);
            App.getContext().startActivity(intent);

            finish();
        }
    }
}
