/*
 * Static layout and navigation helpers shared by the activities. Screen-size and orientation flags
 * are read as boolean resources through the application context. The width getters combine those
 * flags with the display metrics to split the screen between a menu column and content columns,
 * and every split derives from getContentWidth. exitOnBackPressed uses a process-wide counter so
 * that a second back press within five seconds leaves to the home screen.
 */
package ru.melsatix.android.controller.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public final class ActivityShowHelper
{
    public static final String EXTRA_NAME_RUBRIC =  "rubric";
    public static final String EXTRA_NAME_PARENT_RUBRIC = "parentRubric";
    public static final String EXTRA_NAME_FILTERS = "filters";
    public static final String EXTRA_NAME_PARENT_RUBRICS = "parentRubrics";


    /**
     * Static, so it is shared by every activity that calls exitOnBackPressed; the first press sets
     * it to 1 and a timer resets it to 0 five seconds later.
     */
    private static int backPressedCount = 0;

    private ActivityShowHelper() {}

    public static DisplayMetrics getMetrics()
    {
        Resources res = App.getContext().getResources();
        return res.getDisplayMetrics();
    }

    /**
     * Wide layouts give content 75% of the screen width in landscape and 70% otherwise, and
     * narrower ones give it the full width. Example: a 1280 px landscape tablet gets
     * (int)(0.75*1280) = 960.
     */
    public static int getContentWidth()
    {
        int contentWidth = getMetrics().widthPixels;
        if (isXlargeOrLargeLandscape())
        {
            double coeff;

            if (ActivityShowHelper.isLandscape())
                coeff = 0.75;
            else
                coeff = 0.70;

            contentWidth = (int) (coeff*contentWidth);
        }

        return contentWidth;
    }

    /**
     * In landscape the right part is 65% of the content width, so 960 px splits into 624 right and
     * 336 left; in portrait it takes everything and getContentLeftWidth returns 0.
     */
    private static int getContentRightWidth()
    {
        int contentRightPartWidth;
        if (isLandscape())
            contentRightPartWidth = (int) (getContentWidth()*0.65);
        else
            contentRightPartWidth = getContentWidth();

        return contentRightPartWidth;
    }

    public static int getContentLeftWidth()
    {
        return getContentWidth() - getContentRightWidth();
    }

    /**
     * On wide layouts the menu gets the remainder (1280 - 960 = 320 px). Otherwise it is 400 dp in
     * pixels, capped at the screen width minus the action bar height.
     */
    public static int getMenuWidth()
    {
        int menuWidth;
        if (isXlargeOrLargeLandscape())
            menuWidth = getMetrics().widthPixels - getContentWidth();
        else
        {
            int minMenuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                               400,
                                                               getMetrics());
            menuWidth = Math.min(minMenuWidth,
                                 getMetrics().widthPixels - App.getContext().getResources()
                                         .getDimensionPixelSize(R.dimen.actionbar_height));
        }
        return menuWidth;
    }

    public static int getContentPartWidth()
    {
        int contentWidth;
        if (isXlargeOrLargeLandscape())
            contentWidth = App.getContext().getResources().getDimensionPixelSize(R.dimen.mainmenu_icon);
        else
            contentWidth = getMetrics().widthPixels - getMenuWidth();

        return contentWidth;
    }

    public static int getGradientBetweenColumnsWidth()
    {
        return App.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.gradient_between_content_columns_width);
    }


    /**
     * Extra-large screens count in either orientation, large ones only in landscape; this is the
     * test that picks the tablet-style layout and start path.
     */
    public static boolean isXlargeOrLargeLandscape()
    {
        return ActivityShowHelper.isXLarge() || (ActivityShowHelper.isLarge() && ActivityShowHelper.isLandscape());
    }

    public static boolean isXLarge()
    {
        return App.getContext().getResources()
                .getBoolean(R.bool.isXLarge);
    }

    public static boolean isLarge()
    {
        return App.getContext().getResources()
                .getBoolean(R.bool.isLarge);
    }

    public static boolean isNormal()
    {
        return App.getContext().getResources()
                .getBoolean(R.bool.isNormal);
    }

    public static boolean isSmall()
    {
        return App.getContext().getResources()
                .getBoolean(R.bool.isSmall);
    }


    public static boolean isLandscape()
    {
        return App.getContext().getResources().getBoolean(R.bool.isLandscape);
    }

    /**
     * The timer runs on its own thread; its task only clears the counter and cancels the timer so
     * that the thread ends.
     */
    public static void exitOnBackPressed(Activity activity)
    {
        if (ActivityShowHelper.backPressedCount == 0)
        {
            Toast.makeText(App.getContext(),
                           R.string.confirm_exit_msg,
                           Toast.LENGTH_SHORT).show();
            ActivityShowHelper.backPressedCount++;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    ActivityShowHelper.backPressedCount = 0;
                    timer.cancel();
                }
            }, 5000);
        }
        else
        {
            // FLAG_ACTIVITY_NEW_TASK is needed because the home intent is started from the
            // application context rather than from the activity.
            Intent intent = new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.finish();
            App.getContext().startActivity(intent);
        }
    }
}
