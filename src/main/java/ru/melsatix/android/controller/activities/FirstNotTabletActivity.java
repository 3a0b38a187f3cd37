/*
 * Start screen for narrow layouts: it builds the MainActivity shell with no content fragment and
 * stretches the menu view to fill the frame. If the wide-layout check holds, it finishes and opens
 * TopRubricsActivity instead. The back key goes through the double-press exit in
 * ActivityShowHelper.
 */
package ru.melsatix.android.controller.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;

public class FirstNotTabletActivity extends MainActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.onCreate(savedInstanceState, null, false);
        if (ActivityShowHelper.isXlargeOrLargeLandscape())
        {
            finish();
            App.getContext().startActivity(new Intent(App.getContext(), TopRubricsActivity.class)
                                                   .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else if (menuView != null)
            menuView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                  FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed()
    {
        ActivityShowHelper.exitOnBackPressed(this);
    }
}
