/*
 * Covers the notepad screen after a login against the seeded server: its list and title, the
 * spinner of user notepads, renaming and removing the user notepad, and bulk actions on checked
 * rows. The openCars helper selects the spinner's first notepad, and check ticks a row's checkbox
 * with the main looper idled around the click. Each step that changes data is checked on the
 * server's notepad, read back through serverEntry or serverNotepad and polled with waitUntil
 * because the calls run in the background. Some steps are also checked on the local DAOs.
 */
package ru.melsatix.android.controller.notepad;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.view.content.ads.AdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The notepad list, its user notepads spinner, renaming and removing a notepad, bulk actions, clear. */
public class NotepadListTest extends NotepadTestBase {

    /**
     * Spinner item 0 is the user notepad Машины, as the first test asserts. Selecting it starts a
     * new notepad activity, which is then opened from the started intent.
     */
    private static NotepadActivity openCars() {
        NotepadActivity notepad = openNotepad(menuNotepad());
        Spinner spinner = (Spinner) notepad.getWindow().getDecorView().findViewWithTag("notepad_spinner");
        spinner.setSelection(0);
        return openNotepad(nextStarted());
    }

    /**
     * The main looper is idled before and after the click, so pending main-thread work has run
     * both before the checkbox is tapped and before the caller inspects the screen.
     */
    private static void check(AdView row) {
        ShadowLooper.idleMainLooper();
        row.findViewById(R.id.ad_view_checkbox).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notepadListsSyncedAdsAndShowsOneUserNotepad() {
        logIn();
        NotepadActivity notepad = openNotepad(menuNotepad());
        View list = notepad.findViewById(R.id.saved_ads_list);
        waitUntil(() -> textOf(list).contains("Кирпичный дом") && textOf(list).contains("Позвонить. Позвонить вечером"));
        // The number in the title is the count of ads in the notepad, two for the seed.
        assertEquals("Блокнот (2)", title(notepad));
        Spinner spinner = (Spinner) notepad.getWindow().getDecorView().findViewWithTag("notepad_spinner");
        // The adapter lists the user notepads first, then the default notepad, then the
        // all-notepads entry.
        assertEquals("Машины Основной Все блокноты",
                spinner.getAdapter().getItem(0) + " " + spinner.getAdapter().getItem(1) + " " + spinner.getAdapter().getItem(2));

        spinner.setSelection(0);
        NotepadActivity cars = openNotepad(nextStarted());
        waitUntil(() -> rows(cars).size() == 1 && textOf(rows(cars).get(0)).contains("Дизель"));
    }

    @Test
    public void userNotepadIsRenamedThenRemovedAndNamesAreChecked() throws Exception {
        logIn();
        NotepadActivity cars = openCars();
        cars.findViewById(R.id.actionbar_item_edit).performClick();
        Dialog rename = shownDialog();
        EditText name = views(rename.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        // Each pair is a bad name and its expected toast: an empty name, and the name of the
        // existing default notepad. After each, the dialog must still be showing.
        for (String[] bad : new String[][]{{"", "Введите название блокнота"}, {"Основной", "Это название уже занято"}}) {
            name.setText(bad[0]);
            rename.findViewById(R.id.send_form_and_cancel_send_button).performClick();
            assertEquals(bad[1], ShadowToast.getTextOfLatestToast());
            assertTrue(rename.isShowing());
        }
        name.setText("Авто");
        rename.findViewById(R.id.send_form_and_cancel_send_button).performClick();
        Intent next = nextStarted();
        // The intent is taken before waiting, and the server is polled until ad 91003's user
        // notepad name changes; only then is the renamed notepad opened.
        waitUntil(() -> "Авто".equals(serverEntry("91003").optString("userNotepadName")));
        NotepadActivity renamed = openNotepad(next);
        assertEquals(1, rows(renamed).size());

        renamed.findViewById(R.id.actionbar_item_remove_notepad).performClick();
        shownDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        nextStarted();
        // Removing the user notepad empties the local user notepad table and takes 91003 out of
        // the notepad both locally and on the server.
        assertEquals(0, App.getUserNotepadsDao().countOf());
        assertFalse(App.getAdsDao().queryForId("91003").isInNotepad());
        waitUntil(() -> serverNotepad().optJSONArray("notepads").length() == 0);
        assertNull(serverEntry("91003"));
    }

    @Test
    public void checkedAdsAreCommentedMovedRemovedThenNotepadCleared() throws Exception {
        logIn();
        NotepadActivity notepad = openNotepad(menuNotepad());
        // Every visible row is ticked, so the bulk comment applies to both seeded ads.
        for (AdView row : rows(notepad))
            check(row);
        waitUntil(() -> notepad.findViewById(R.id.saved_ads_manage_layout).getVisibility() == View.VISIBLE);
        notepad.findViewById(R.id.notepad_ads_change_comment).performClick();
        Dialog comment = shownDialog();
        ((EditText) comment.findViewById(R.id.dialog_change_comment_text)).setText("Срочно");
        ((Spinner) comment.findViewById(R.id.dialog_change_comment_spinner)).setSelection(2);
        // Idling through shownDialog after setSelection lets the spinner's listener run before the
        // send button is clicked.
        shownDialog();
        comment.findViewById(R.id.send_form_and_cancel_send_button).performClick();
        // A single bulk dialog reaches both ads; the comment is checked on 91010 and the state on
        // 91003.
        waitUntil(() -> "Срочно".equals(serverEntry("91010").optString("comment"))
                && "Интересно".equals(serverEntry("91003").optString("lifeState")));

        // moved into a notepad made in the dialog, which the next sync keeps and the spinner lists
        check(rows(notepad).get(0));
        notepad.findViewById(R.id.notepad_ads_change_user_notepad).performClick();
        View dialog = shownDialog().getWindow().getDecorView();
        EditText newName = views(dialog, EditText.class, new ArrayList<>()).get(0);
        newName.setText("Дача");
        ((ViewGroup) newName.getParent()).getChildAt(1).performClick();
        Intent next = nextStarted();
        waitUntil(() -> serverNotepad().optJSONArray("notepads").toString().contains("Дача"));
        NotepadActivity moved = openNotepad(next);
        Spinner spinner = (Spinner) moved.getWindow().getDecorView().findViewWithTag("notepad_spinner");
        // Four entries: Машины, the new Дача, the default notepad and the all-notepads entry, one
        // more than the three in the seed.
        assertEquals(4, spinner.getAdapter().getCount());

        check(rows(moved).get(0));
        moved.findViewById(R.id.notepad_ads_remove_selected).performClick();
        // Waiting for the progress dialog as well means adsCount below is read only after the sync
        // has ended.
        waitUntil(() -> rows(moved).size() == 1 && !moved.getProgressDialog().isShowing()); // and the sync it starts
        assertEquals(1, serverNotepad().optLong("adsCount"));

        moved.findViewById(R.id.actionbar_item_clear).performClick();
        shownDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        next = nextStarted();
        // Clearing empties the server's ad list, and the notepad opened from the started intent
        // then shows no rows.
        waitUntil(() -> serverNotepad().optJSONArray("ads").length() == 0);
        assertEquals(0, rows(openNotepad(next)).size());
    }
}
