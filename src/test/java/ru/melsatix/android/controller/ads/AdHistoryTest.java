/*
 * Drives the history of viewed ads from start to finish. Each test first opens ad pages through
 * site links so that they get stored, then reaches the history screen by tapping its side-menu
 * item on the home screen and launching the intent that tap started. openHistory and rows are
 * shared by both tests, and rows walks the list's view tree on every call, so each wait reads the
 * list again after a change. The first test checks the order of the rows, removing a selected row
 * and clearing the whole history. The second test ages one stored ad past the configured save
 * period and checks that opening the history also deletes it from the database.
 */
package ru.melsatix.android.controller.ads;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.ads.saved.LastOpenAdsActivity;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.view.content.ads.AdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The history of viewed ads, reached from the side menu. */
public class AdHistoryTest extends AdTestBase {

    /** Taps "History" in the side menu of the home screen and shows the screen it opens. */
    private static Activity openHistory() {
        // The home activity is launched directly, and its decor view holds the side menu whose
        // item is looked up by its label.
        Activity home = launch(FirstNotTabletActivity.class, new Intent(App.getContext(), FirstNotTabletActivity.class));
        // The touch goes to the label's parent row, at a point near its corner, as a down event
        // followed by an up event, which is how a tap reaches the row.
        touch((View) withText(home.getWindow().getDecorView(), string(R.string.main_menu_saved_ads)).getParent(),
                5, 5, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // The tap only records the start request, so the recorded intent is checked for its target
        // class and then launched by hand.
        Intent intent = nextStarted();
        assertEquals(LastOpenAdsActivity.class.getName(), intent.getComponent().getClassName());
        return launch(LastOpenAdsActivity.class, intent);
    }

    /**
     * Returns every AdView under the saved-ads list by walking the view tree, and it is called
     * again on each check because the rows change as the list updates.
     */
    private static List<AdView> rows(Activity history) {
        return views(history.findViewById(R.id.saved_ads_list), AdView.class);
    }

    @Test
    public void historyListsViewedAdsRemovesSelectedAndClears() {
        // Each showAd waits for the page title, so all three ads are stored in this order before
        // the history opens.
        showAd(siteLink("91003"));
        showAd(siteLink("91001"));
        showAd(siteLink("91006"));
        Activity history = openHistory();
        // the last viewed comes first
        waitUntil(() -> rows(history).size() == 3 && textOf(rows(history).get(0)).contains("Пробег 12 000 км"));
        // The title carries the number of stored ads, so the three views above give 3.
        assertEquals("История (3)", title(history));

        // Ticking the check box of the second row selects it and brings up the manage panel, and
        // the wait confirms the panel is showing before anything is removed.
        views(rows(history).get(1), CheckBox.class).get(0).performClick();
        waitUntil(() -> history.findViewById(R.id.saved_ads_manage_layout).isShown());
        history.findViewById(R.id.saved_ads_remove_selected).performClick();
        // After the middle row is removed, the former third row moves to index 1, so its text at
        // that index shows that the selected row was the one taken out.
        waitUntil(() -> rows(history).size() == 2 && textOf(rows(history).get(1)).contains("Торг у капота"));

        // Clearing asks for confirmation first, and the confirm button of the dialog it opens does
        // the deletion.
        history.findViewById(R.id.actionbar_item_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        waitUntil(() -> history.findViewById(R.id.saved_ads_empty_layout).isShown());
        // The combined text of the empty-state view ends with a newline, so the expected value
        // adds one to the resource string.
        assertEquals(string(R.string.ads_history_empty_text) + "\n",
                textOf(history.findViewById(R.id.saved_ads_empty_content)));
    }

    @Test
    public void historyKeepsAdsForTheSavePeriodOnly() throws Exception {
        showAd(siteLink("91003"));
        showAd(siteLink("91001"));
        // 91003 was viewed two days ago, and the user keeps the history for one day
        Ad old = App.getAdsDao().queryBuilder().where().eq(Ad.COLUMN_NAME_FIRST_ID, "91003").queryForFirst();
        // Two days in milliseconds is 2 × 86 400 000 = 172 800 000, which is older than the
        // one-day period set below.
        old.lastOpenDate = System.currentTimeMillis() - 2 * 86_400_000L;
        // Writing the changed date back to the database is what makes the stored ad look old when
        // the history reads it.
        App.getAdsDao().update(old);
        // The period is stored as a string of milliseconds, and commit writes it at once so the
        // history sees it when it opens.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(string(R.string.setting_ad_history_save_period), "86400000").commit();

        Activity history = openHistory();
        // Only the ad that was viewed recently remains in the list.
        waitUntil(() -> rows(history).size() == 1 && textOf(rows(history).get(0)).contains("Обслуживалась у дилера"));
        // The expired ad is gone from the database as well, not only hidden from the list.
        assertNull(App.getAdsDao().queryBuilder().where().eq(Ad.COLUMN_NAME_FIRST_ID, "91003").queryForFirst());
    }
}
