/*
 * Builds the main menu from eight fixed entries, each an inflated row with an icon, a label and a
 * coloured icon background. Five parallel arrays hold the icon, label, item id, resting colour and
 * pressed colour for each position, so one index reads all of them and they must keep the same
 * order. A touch listener on each row shows the pressed colours while the finger is down and, on
 * release, passes the row's item id to onClick, which starts the matching screen from the
 * application context.
 */
package ru.melsatix.android.controller.adapters.list;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.SettingsActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.saved.LastOpenAdsActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.controller.activities.ads.show.ShowSavedFiltersActivity;
import ru.melsatix.android.controller.activities.ads.show.UserAdsActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;

public class MainMenuItemsAdapter extends BaseAdapter
{
    /**
     * Icons by position; index i here must describe the same entry as index i in the other four
     * arrays.
     */
    private final int[] thumbIds = {
            R.drawable.ic_mainmenu_ads,
            R.drawable.ic_mainmenu_search,
            R.drawable.ic_mainmenu_saved_search,
            R.drawable.ic_mainmenu_create_ad,
            R.drawable.ic_mainmenu_user_ads,
            R.drawable.ic_mainmenu_notepad,
            R.drawable.ic_mainmenu_history,
            R.drawable.ic_mainmenu_settings
    };

    private final int[] namesIds = {
            R.string.main_menu_ads,
            R.string.main_menu_search,
            R.string.saved_filters_title,
            R.string.main_menu_ad_new_add,
            R.string.main_menu_user_ads,
            R.string.main_menu_notepad,
            R.string.main_menu_saved_ads,
            R.string.main_menu_settings
    };

    /**
     * View ids used as item ids; onClick identifies the entry by comparing against these.
     */
    private final int[] idsResources = {
            R.id.main_menu_ads,
            R.id.main_menu_search,
            R.id.main_menu_saved_filters,
            R.id.main_menu_create_ad,
            R.id.main_menu_user_ads,
            R.id.main_menu_notepad,
            R.id.main_menu_history,
            R.id.main_menu_settings
    };

    /**
     * Icon background colours at rest.
     */
    private final int[] colorsIds = {
            R.color.mainmenu_icon_ads_bg,
            R.color.mainmenu_icon_search_bg,
            R.color.mainmenu_icon_saved_search_bg,
            R.color.mainmenu_icon_create_ad_bg,
            R.color.mainmenu_icon_use_ads_bg,
            R.color.mainmenu_icon_notepad_bg,
            R.color.mainmenu_icon_history_bg,
            R.color.mainmenu_icon_settings_bg,
    };

    /**
     * Icon background colours while pressed.
     */
    private final int[] colorsTouchedIds = {
            R.color.mainmenu_icon_ads_touch_bg,
            R.color.mainmenu_icon_search_touch_bg,
            R.color.mainmenu_icon_saved_search_touch_bg,
            R.color.mainmenu_icon_create_ad_touch_bg,
            R.color.mainmenu_icon_use_ads_touch_bg,
            R.color.mainmenu_icon_notepad_touch_bg,
            R.color.mainmenu_icon_history_touch_bg,
            R.color.mainmenu_icon_settings_touch_bg,
    };

    /**
     * Held weakly; getView returns null once the activity is gone.
     */
    private final WeakReference<MainActivity> weakMainActivity;

    public MainMenuItemsAdapter(MainActivity weakMainActivity)
    {
        this.weakMainActivity = new WeakReference<MainActivity>(weakMainActivity);
    }

    @Override
    public int getCount()
    {
        // The count follows namesIds, so the other arrays must be at least as long for getView to
        // index them.
        return namesIds.length;
    }

    @Override
    public Object getItem(int i)
    {
        // There are no item objects; entries are identified through getItemId.
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        // For example, position 2 gives R.id.main_menu_saved_filters, which onClick maps to the
        // saved filters screen.
        return idsResources[i];
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent)
    {
        if (weakMainActivity.get() == null)
        {
            return null;
        }

        // A new row is inflated on every call; convertView is not reused.
        RelativeLayout view = (RelativeLayout) View.inflate(weakMainActivity.get(), R.layout.view_mainmenu_item, null);

        final TextView textView = (TextView) view.findViewById(R.id.mainmenu_item_name);
        final ImageView imageView = (ImageView) view.findViewById(R.id.mainmenu_item_icon);

        // Without both child views the inflated row is returned unstyled and with no touch
        // listener.
        if (null == imageView || null == textView)
        {
            return view;
        }

        textView.setText(namesIds[i]);
        imageView.setBackgroundColor(App.getContext().getResources().getColor(colorsIds[i]));
        imageView.setImageResource(thumbIds[i]);

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Resources resources = App.getContext().getResources();

                switch (event.getAction())
                {
                    // Returning true on down claims the gesture, so the row keeps receiving move
                    // and up events.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // подсветка нажатого пункта
                        imageView.setBackgroundColor(resources.getColor(colorsTouchedIds[i]));
                        textView.setBackgroundColor(resources.getColor(R.color.mainmenu_text_pressed_background));
                        return true;

                    // Up, cancel and any other action restore the resting colours, but only up
                    // counts as a click, so a cancelled touch does not navigate.
                    default:
                        imageView.setBackgroundColor(resources.getColor(colorsIds[i]));
                        textView.setBackgroundColor(Color.TRANSPARENT);

                        // если кликнуто, то открываем страницу item-а
                        if (MotionEvent.ACTION_UP == event.getAction())
                        {
                            onClick(getItemId(i));
                        }

                        return false;
                }
            }
        });

        return view;
    }

    void onClick(long itemId)
    {
        // FLAG_ACTIVITY_NEW_TASK is required because the activities are started from the
        // application context, not from an activity.
        Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (itemId == idsResources[0])
        {
            // The shared_filters preferences are cleared synchronously with commit, so they are
            // empty before the rubric screen starts.
            App.getContext().getSharedPreferences("shared_filters", 0).edit().clear().commit();
            App.getContext().startActivity(intent.setClass(App.getContext(), TopRubricsActivity.class));
        }
        else if (itemId == idsResources[3])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), CreateNewAdActivity.class));
        }
        else if (itemId == idsResources[5])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), NotepadActivity.class));
        }
        else if (itemId == idsResources[6])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), LastOpenAdsActivity.class));
        }
        else if (itemId == idsResources[4])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), UserAdsActivity.class));
        }
        else if (itemId == idsResources[7])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), SettingsActivity.class));
        }
        else if (itemId == idsResources[1])
        {
            // Search clears the same preferences before opening the filters screen.
            App.getContext().getSharedPreferences("shared_filters", 0).edit().clear().commit();
            App.getContext().startActivity(intent.setClass(App.getContext(), AdsFiltersActivity.class));
        }
        else if (itemId == idsResources[2])
        {
            App.getContext().startActivity(intent.setClass(App.getContext(), ShowSavedFiltersActivity.class));
        }
    }

    @Override
    public String toString()
    {
        return "MainMenuItemsAdapter{" +
                "thumbIds=" + Arrays.toString(thumbIds) +
                ", namesIds=" + Arrays.toString(namesIds) +
                ", idsResources=" + Arrays.toString(idsResources) +
                ", colorsIds=" + Arrays.toString(colorsIds) +
                ", colorsTouchedIds=" + Arrays.toString(colorsTouchedIds) +
                '}';
    }
}
