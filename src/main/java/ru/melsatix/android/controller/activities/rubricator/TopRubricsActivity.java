/*
 * Shows the top-level rubric list in the MainActivity shell. Back on an extra-large screen, or on
 * a large screen in landscape, goes through ActivityShowHelper.exitOnBackPressed; every other
 * screen uses the default back handling.
 */
package ru.melsatix.android.controller.activities.rubricator;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.rubricator.TopRubricsFragment;

/**
 * Класс Activity, содержащий фрагмент со списком рубрик
 * @see TopRubricsFragment
 */
public class TopRubricsActivity extends MainActivity{
    @Override
    public void onCreate(final Bundle savedInstanceState){
        onCreate(savedInstanceState, new TopRubricsFragment(), false);
    }

    @Override
    public void onBackPressed(){
        if(ActivityShowHelper.isXlargeOrLargeLandscape()) {
            ActivityShowHelper.exitOnBackPressed(this);
        }else{
            super.onBackPressed();
        }
    }
}
