/*
 * Covers the saved searches screen reached from side menu position 2. A saved search is seeded on
 * the server, and its row is checked for rubric path and period. Tapping the row opens the ads
 * desk, and the long-press dialog renames or removes it. Rename and successful removal each start
 * a fresh ShowSavedFiltersActivity, which the test reopens from the started intent. A removal with
 * the server down only closes its progress dialog. Without login, the screen asks for
 * LoginActivity and shows the empty text after returning.
 */
package ru.melsatix.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.ShowSavedFiltersActivity;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melsatix.android.controller.AdvancedSearchTest.fromMenu;
import static ru.melsatix.android.controller.SaveSearchTest.fillSaveDialog;

/** The saved searches list; a row opens the desk, a long press renames or removes it. */
public class SavedSearchesTest extends AppTestBase {

    /**
     * Reads row 0 through the adapter rather than from laid-out children, and waits until the
     * adapter exists and that row contains text.
     */
    static ListView shownList(Activity a, String text) {
        ListView list = a.findViewById(R.id.page_saved_filters_list);
        waitUntil(() -> list.getAdapter() != null && textOf(list.getAdapter().getView(0, null, list)).contains(text));
        return list;
    }

    @Test
    public void savedSearchOpensTheDeskAndIsRenamedAndRemoved() throws Exception {
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", false).code);
        List<AdsFilter> cats = new ArrayList<>(List.of(new AdsFilter("rubric", "1201"), new AdsFilter("breed", "Британская")));
        // Seeds the saved search directly on the server with period "1", which the list shows as
        // "раз в день".
        assertEquals(100, RequestsToServer.createSavedFilters(cats, new Rubric("Кошки", 1201L, false, null, -1, ""), "Котики", "1").code);

        ShowSavedFiltersActivity a = open(fromMenu(2, ShowSavedFiltersActivity.class));
        assertEquals("Сохранённые поиски", title(a));
        ListView list = shownList(a, "Котики");
        String row = textOf(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains("Животные / Кошки") && row.contains("раз в день"));

        // A stale "query" in "shared_filters" lets the next check prove that opening a saved
        // search empties that store.
        App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit().putString("query", "старое").commit();
        clickRow(list, "Котики");
        Intent desk = nextStarted();
        assertEquals(AdsDeskActivity.class.getName(), desk.getComponent().getClassName());
        assertTrue(App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).getAll().toString(), App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).getAll().isEmpty());
        // the desk reads the saved search's parameters from the data of the intent
        AdsDeskActivity d = open(desk);
        // The desk must find exactly the one seeded ad, which shows its parameters reached the
        // desk.
        waitUntil(() -> textOf(d.getWindow().getDecorView()).contains("Найдено объявлений: 1") && textOf(d.getWindow().getDecorView()).contains("Котята 2 месяца"));

        View first = list.getAdapter().getView(0, null, list);
        // The long press is fired through the listener itself, with the view built from the
        // adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getAdapter().getItemId(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manage_saved_filters_rename).performClick();
        assertEquals("Котики", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_filters_name)).getText().toString());
        // Spinner position 2 is listed as "раз в неделю".
        fillSaveDialog("Британцы", 2);
        ShowSavedFiltersActivity renamed = open(nextStarted());
        list = shownList(renamed, "Британцы");
        assertTrue(textOf(list.getAdapter().getView(0, null, list)).contains("раз в неделю"));

        // with the server down, a failed removal closes its progress dialog
        pointAppAt(portWhereNothingListens());
        remove(list);
        // The progress dialog is shown first; waiting for it to close shows the failed request
        // still clears it.
        assertTrue(renamed.getProgressDialog().isShowing());
        waitUntil(() -> !renamed.getProgressDialog().isShowing());
        pointAppAt(server.port());
        // After the port is restored, a fresh screen from the menu is used, since the failed
        // removal did not restart one.
        list = shownList(open(fromMenu(2, ShowSavedFiltersActivity.class)), "Британцы");

        remove(list);
        // A successful removal starts a new screen; with no saved searches left, it shows the
        // empty text and hides the list.
        ShowSavedFiltersActivity empty = open(nextStarted());
        waitUntil(() -> empty.findViewById(R.id.page_saved_filters_empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.page_saved_filters_list).getVisibility());
    }

    /**
     * Long-presses row 0, picks remove, then confirms in the next dialog.
     */
    private static void remove(ListView list) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manage_saved_filters_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
    }

    @Test
    public void notLoggedInAsksToLogInThenShowsTheEmptyListText() {
        Intent intent = fromMenu(2, ShowSavedFiltersActivity.class);
        ActivityController<ShowSavedFiltersActivity> c = Robolectric.buildActivity(ShowSavedFiltersActivity.class, intent).setup();
        IntentForResult[] asked = new IntentForResult[1];
        waitUntil(() -> (asked[0] = shadowOf(c.get()).peekNextStartedActivityForResult()) != null
                && asked[0].intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
        // The activity is paused and stopped before the result arrives, then restarted and
        // resumed, as when coming back from the login screen.
        c.pause().stop();

        // Login is done through the server call, since LoginActivity itself is never run here.
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", false).code);
        // The request intent is passed back as the result data.
        shadowOf(c.get()).receiveResult(asked[0].intent, Activity.RESULT_OK, asked[0].intent);
        c.restart().resume();
        waitUntil(() -> c.get().findViewById(R.id.page_saved_filters_empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.get().findViewById(R.id.page_saved_filters_list).getVisibility());
    }
}
