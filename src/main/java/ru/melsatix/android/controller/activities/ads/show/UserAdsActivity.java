/*
 * Hosts the current user's own ads list inside the MainActivity shell and handles login results,
 * refresh requests and contact clicks. The base onCreate receives a new UserAdsFragment, which
 * becomes contentFragment. Later callbacks cast that field back to reach the fragment.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.content.Intent;
import android.os.Bundle;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.show.AdContactsFragment;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.controller.fragments.ads.show.UserAdsFragment;
import ru.melsatix.android.model.Report;

/**
 * Класс Activity, содержащий фрагмент со списком объявлений пользователя
 * @see UserAdsFragment
 */
public class UserAdsActivity extends MainActivity implements AdFragment.OnContactsClickListener {
    @Override
    public void onCreate(final Bundle savedInstanceState){
        onCreate(savedInstanceState, new UserAdsFragment(), true);

        // Logs which layout is shown. It reports "ThreeColumns" only when the screen is landscape
        // and also large or extra-large; a large screen in portrait reports "OneColumn".
        Report.sendAnalyticsEvent("select_content", "Ads", "ShowType", ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()) ? "ThreeColumns" : "OneColumn");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQUEST_CODE_LOGIN_PAGE: {
                // Cancelling the login page closes this screen, and a successful login
                // reinitializes the fragment in place. Any other result code is ignored.
                if(resultCode == RESULT_CANCELED){
                    this.finish();
                }else if(resultCode == RESULT_OK){
                    ((UserAdsFragment)contentFragment).initFragment();
                }
            }
        }
    }

    @Override
    public void refresh()
    {
        this.finish();
        // Refresh means restart: this instance finishes and a new one is started through the
        // application context, which is not an activity context and so needs
        // FLAG_ACTIVITY_NEW_TASK. The fragment's current filters are passed as an extra so the new
        // list keeps them.
        Intent intent = new Intent(App.getContext(), UserAdsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(contentFragment instanceof UserAdsFragment){
            intent.putParcelableArrayListExtra(App.getContext().getResources().getString(R.string.filters_extra_name), ((UserAdsFragment)contentFragment).getFilters());
        }
        App.getContext().startActivity(intent);
    }

    @Override
    public void onContactsClick(){
        // Contacts open in the right-hand content container, replacing the fragment shown there.
        replaceContentFragment(R.id.content_right, new AdContactsFragment());
    }
}
