/*
 * Shows the subrubrics of one rubric inside the MainActivity shell. Refresh rebuilds the activity
 * from the rubric held by its SubrubricsFragment, and back presses are handed to that fragment.
 */
package ru.melsatix.android.controller.activities.rubricator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.rubricator.SubrubricsFragment;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;

/**
 * Класс Activity, содержащий фрагмент со списком рубрик
 * @see SubrubricsFragment
 */
public class SubrubricsListActivity extends MainActivity{
    @Override
    public void onCreate(final Bundle savedInstanceState){
        onCreate(savedInstanceState, new SubrubricsFragment(), false);
    }

    /**
     * Пересоздаёт Activity для обновления отображаемого в её фрагменте списка рубрик.
     */
    @Override
    public void refresh()
    {
        Intent intent = new Intent(App.getContext(), SubrubricsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(contentFragment instanceof SubrubricsFragment){
            Rubric rubric = ((SubrubricsFragment)contentFragment).rubric;
            // The new instance gets a single "parentRubric" filter built from the rubric's id and
            // name, and also the rubric itself as a Parcelable extra.
            ArrayList<AdsFilter> filters = new ArrayList<>(1);
            filters.add(new AdsFilter("parentRubric", rubric.id.toString(), rubric.name, "number", App.getContext().getString(R.string.rubric_text)));
            intent.putParcelableArrayListExtra(App.getContext().getResources().getString(R.string.filters_extra_name), filters);
            intent.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric);
        }
        // If contentFragment is not a SubrubricsFragment, the restarted activity gets no extras.
        // The application context can start it only because FLAG_ACTIVITY_NEW_TASK was set above.
        this.finish();
        App.getContext().startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called, so leaving the screen is up to the fragment. With any
        // other content fragment, back does nothing.
        if(contentFragment instanceof SubrubricsFragment){
            ((SubrubricsFragment)contentFragment).onBackClick();
        }
    }
}
