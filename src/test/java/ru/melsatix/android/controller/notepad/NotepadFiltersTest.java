/*
 * Exercises the notepad's filter screen and each sort order against the seeded server after a
 * login. One test opens the filter screen from the notepad's search action and ticks the
 * with-comment filter so the comment-state field appears. It picks a state and a sort, then checks
 * that the notepad started by the search button lists only the one matching ad. The other test
 * builds the default filter list itself, sets its sort filter to each valid value in turn, and
 * opens the notepad with that list as an extra, checking which price comes first.
 */
package ru.melsatix.android.controller.notepad;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadFiltersActivity;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.model.utils.NotepadUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notepad's filter form (notepad, with comment, comment state, sort) and its sort orders. */
public class NotepadFiltersTest extends NotepadTestBase {

    /** Picks a value in the select dialog that a filter field opens. */
    private static void choose(View form, String field, int item) {
        // The field is found by its tag, and the click opens the select dialog; performItemClick
        // on the child at the same position then selects the value the way a tap on that row
        // would.
        form.findViewWithTag(field).performClick();
        ListView items = shownDialog().findViewById(R.id.items_list_in_dialog);
        items.performItemClick(items.getChildAt(item), item, item);
    }

    @Test
    public void filterFormNarrowsTheNotepad() throws Exception {
        logIn();
        openNotepad(menuNotepad()).findViewById(R.id.actionbar_item_search).performClick();
        NotepadFiltersActivity filters = open(nextStarted());
        assertEquals("Поиск в блокноте", title(filters));
        View form = filters.getWindow().getDecorView();
        // The comment-state field stays hidden until the with-comment box is ticked.
        assertEquals(View.GONE, form.findViewWithTag("Комментарий").getVisibility());
        form.findViewWithTag("С комментарием").performClick();
        waitUntil(() -> form.findViewWithTag("Комментарий").getVisibility() == View.VISIBLE);
        choose(form, "Комментарий", 0);
        choose(form, "Сортировать", 1);
        // The form's whole text is passed as the failure message, so a mismatch shows what the
        // form actually holds.
        assertTrue(textOf(form), textOf(form).contains("Позвонить\nСортировать\nпо алфавиту"));

        filters.findViewById(R.id.searchbar_search).performClick();
        NotepadActivity narrowed = openNotepad(nextStarted());
        waitUntil(() -> rows(narrowed).size() == 1 && textOf(rows(narrowed).get(0)).contains("Дизель"));
    }

    @Test
    public void everySortOrderListsTheNotepad() {
        logIn();
        openNotepad(menuNotepad());
        // The setting is written with commit, which stores it synchronously before the notepads in
        // the loop are opened.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_auto_sync_min_period), "-1").commit();
        // Index 3 of the default filters is the sort filter, so its validValues are the sort
        // orders. A fresh list is built on each pass so that one order's value does not carry into
        // the next.
        for (String order : NotepadUtils.getDefaultNotepadFilters().get(3).validValues) {
            ArrayList<NotepadFilter> sorted = NotepadUtils.getDefaultNotepadFilters();
            sorted.get(3).setColumnValue(order);
            NotepadActivity notepad = openNotepad(new Intent(App.getContext(), NotepadActivity.class)
                    .putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), sorted));
            // The price expected in the first of the two rows for each order; only descending
            // price puts the more expensive ad first.
            String first = Map.of("по алфавиту", "1 900 000", "по дате объявления", "1 900 000",
                    "цена, по возрастанию", "1 900 000", "цена, по убыванию", "6 500 000").getOrDefault(order, "");
            waitUntil(() -> rows(notepad).size() == 2 && textOf(rows(notepad).get(0)).contains(first));
        }
    }
}
