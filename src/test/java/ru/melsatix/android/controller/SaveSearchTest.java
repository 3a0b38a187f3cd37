/*
 * Saves the search open on AdsFiltersActivity through the save dialog. The screen comes from
 * AdvancedSearchTest's openSearch and deskSearch. The not-logged-in path detours through
 * LoginActivity, and after it the dialog has to be filled again. Success swaps the save star for
 * the remove star, and the result is checked against the server with
 * RequestsToServer.loadSavedFilters. fillSaveDialog is shared with SavedSearchesTest. The second
 * test logs in first and checks the server's message for an empty name.
 */
package ru.melsatix.android.controller;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.melsatix.android.controller.AdvancedSearchTest.countButton;
import static ru.melsatix.android.controller.AdvancedSearchTest.deskSearch;
import static ru.melsatix.android.controller.AdvancedSearchTest.openSearch;

/** The star saves the current search with its notify period (102 → log in, then again); the other star unsaves it. */
public class SaveSearchTest extends AppTestBase {

    /**
     * Works on whatever dialog was shown last, so it must run right after the save dialog opens.
     * period is a spinner position, not a stored value.
     */
    static void fillSaveDialog(String name, int period) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_save_filters_name)).setText(name);
        ((Spinner) d.findViewById(R.id.dialog_save_filters_subscribe_type)).setSelection(period);
        d.findViewById(R.id.send_form_and_cancel_send_button).performClick();
    }

    @Test
    public void notLoggedInSaveLogsInThenSavesWithPeriodAndUnsaves() throws Exception {
        ActivityController<AdsFiltersActivity> c = openSearch(deskSearch(1201, "Кошки"));
        AdsFiltersActivity a = c.get();
        countButton(a, "(1)");
        a.findViewById(R.id.actionbar_item_save_filters).performClick();
        // The dialog's name field starts with the search's rubric name.
        assertEquals("Кошки", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_filters_name)).getText().toString());
        fillSaveDialog("Котики", 2);

        // A one-element array lets the lambda keep the peeked request, since captured locals must
        // be effectively final. Peeking leaves the request queued.
        IntentForResult[] asked = new IntentForResult[1];
        waitUntil(() -> (asked[0] = shadowOf(a).peekNextStartedActivityForResult()) != null
                && asked[0].intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
        IntentForResult login = asked[0];
        // The save flow asks for login with request code 1.
        assertEquals(1, login.requestCode);
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) l.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) l.findViewById(R.id.password)).setText("qwerty12");
        l.findViewById(R.id.submit).performClick();
        waitUntil(l::isFinishing);
        // Hands the login result back to the search screen, as the framework would on return.
        shadowOf(a).receiveResult(login.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());

        // The first save was refused for lack of login, so the dialog is filled a second time.
        fillSaveDialog("Котики", 2);
        waitUntil(() -> a.findViewById(R.id.actionbar_item_remove_saved_filters).getVisibility() == View.VISIBLE);
        assertEquals(App.getContext().getString(R.string.saved_filters_create_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.actionbar_item_save_filters).getVisibility());
        ServerResponse saved = RequestsToServer.loadSavedFilters();
        assertEquals("Котики", saved.data.getJSONArray("savedFilters").getJSONObject(0).getString("name"));
        // Spinner position 2 is stored on the server as subscribeType 7.
        assertEquals(7, saved.data.getJSONArray("savedFilters").getJSONObject(0).getInt("subscribeType"));

        // a new screen with the same search asks the server and shows the saved state too
        AdsFiltersActivity same = openSearch(deskSearch(1201, "Кошки")).get();
        // This screen never saved anything itself, so seeing the remove star shows the saved state
        // came from the server.
        waitUntil(() -> same.findViewById(R.id.actionbar_item_remove_saved_filters).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.actionbar_item_remove_saved_filters).performClick();
        // Removal asks for confirmation through the dialog's send button.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        waitUntil(() -> a.findViewById(R.id.actionbar_item_save_filters).getVisibility() == View.VISIBLE);
        assertEquals(0, RequestsToServer.loadSavedFilters().data.getJSONArray("savedFilters").length());
    }

    @Test
    public void emptyNameGetsTheServersMessage() {
        // Code 100 is the server's success code for login.
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", false).code);
        AdsFiltersActivity a = openSearch(deskSearch(1201, "Кошки")).get();
        countButton(a, "(1)");
        a.findViewById(R.id.actionbar_item_save_filters).performClick();
        fillSaveDialog("", 0);
        // The server's message appears in the latest dialog, and the save star stays visible
        // because nothing was saved.
        waitUntil(() -> textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Укажите название поиска"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionbar_item_save_filters).getVisibility());
    }
}
