/*
 * Follows one ad through notepad actions from two places: a row of the rubric 701 list, and the ad
 * page. Both are opened from deep-link intents. After each action the test polls the screen text
 * and the server's entry for the ad together, so a change counts only once it both shows and is
 * stored. Two tests start logged out. They check that the notepad and hide actions start a login
 * for a result, with request codes 7 and 8, and leave the local ad unchanged. They then finish the
 * login through logInOnForm and wait for the server to record the action. The last test points the
 * app at a closed port and checks that the comment call is queued as a notepad transaction.
 */
package ru.melsatix.android.controller.notepad;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.view.content.ads.AdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ad put in the notepad, commented, moved, hidden and shown from list rows and from its page. */
public class NotepadMarkTest extends NotepadTestBase {

    /** The row of rubric 701's list (opened from a deep link) that shows the text. */
    private static AdView carsRow(String text) {
        // AdsDeskActivity resolves the deep link's rubric itself. The loop keeps the last visible
        // row whose text matches, and the one-element array lets the lambda store it, since a
        // lambda cannot assign a local variable.
        AdsDeskActivity desk = Robolectric.buildActivity(AdsDeskActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/avto/legkovye?rubric=701"))).setup().get();
        AdView[] row = new AdView[1];
        waitUntil(() -> {
            for (AdView shown : rows(desk))
                if (textOf(shown).contains(text))
                    row[0] = shown;
            return row[0] != null;
        });
        return row[0];
    }

    /**
     * The ad page from a deep link. Under Robolectric the first answer can come before the window is attached
     * (AdFragment then drops it); the page's own refresh (manage-ad broadcast) loads it again.
     */
    private static AdPageActivity adPage(String firstId) {
        AdPageActivity page = launch(AdPageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/ad-" + firstId)));
        // A non-empty title marks the ad as loaded, whether by the first answer or by the reload.
        waitUntil(() -> ((TextView) page.findViewById(R.id.ad_page_title)).length() > 0);
        return page;
    }

    /** The row's star shows the ad in the notepad (its tap removes it). */
    private static boolean starred(ImageView star) {
        // A visible star drawn from the remove-from-favorites icon means the ad is in the notepad;
        // the check compares the resource id the drawable was created from.
        return star.getVisibility() == View.VISIBLE
                && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_actionbar_remove_from_favorites;
    }

    /**
     * Fills the comment dialog that the caller's click opened; state is a position in the state
     * spinner. shownDialog idles the looper after setSelection, so the selection is delivered
     * before send is clicked.
     */
    private static void comment(String text, int state) {
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.dialog_change_comment_text)).setText(text);
        ((Spinner) dialog.findViewById(R.id.dialog_change_comment_spinner)).setSelection(state);
        shownDialog();
        dialog.findViewById(R.id.send_form_and_cancel_send_button).performClick();
    }

    @Test
    public void rowStarCommentHideShowAndUnstarReachTheServer() {
        logIn();
        openNotepad(menuNotepad());
        AdView row = carsRow("Один владелец");
        ImageView star = row.findViewById(R.id.ad_view_toggle_notepad_button);
        star.performClick();
        // Adding the ad creates its server entry and puts the comment prompt into the row.
        waitUntil(() -> serverEntry("91001") != null && textOf(row).contains("Добавить комментарий") && starred(star));

        row.findViewById(R.id.ad_view_notepad_comment).performClick();
        // Position 2 is the state Интересно, as the next check shows.
        comment("Торг", 2);
        waitUntil(() -> textOf(row).contains("Интересно. Торг") && "Торг".equals(serverEntry("91001").optString("comment"))
                && "Интересно".equals(serverEntry("91001").optString("lifeState")));

        row.findViewById(R.id.ad_view_hide).performClick();
        // A hidden row shrinks to the title and a show button.
        waitUntil(() -> textOf(row).equals("Toyota Camry, 2015\nПоказать\n") && serverEntry("91001").optBoolean("hidden"));
        row.findViewById(R.id.ad_view_show).performClick();
        waitUntil(() -> !serverEntry("91001").optBoolean("hidden") && textOf(row).contains("Интересно. Торг") && starred(star));

        star.performClick();
        // Tapping the starred ad removes it: the server entry disappears and the row loses its
        // comment text and star.
        waitUntil(() -> serverEntry("91001") == null && !textOf(row).contains("Интересно") && !starred(star));
    }

    @Test
    public void starWhenLoggedOutLogsInThenAddsTheAd() throws Exception {
        AdPageActivity page = adPage("91005");
        page.findViewById(R.id.actionbar_item_notepad).performClick();
        Intent login = nextStarted();
        // Request code 7 marks the login started by the notepad action; the ad stays out of the
        // local notepad until the login result is handed back.
        assertEquals(7, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertFalse(App.getAdsDao().queryForId("91005").isInNotepad());

        logInOnForm(page, login);
        waitUntil(() -> serverEntry("91005") != null);
    }

    @Test
    public void hideWhenLoggedOutLogsInThenHidesTheAd() throws Exception {
        AdPageActivity page = adPage("91005");
        page.findViewById(R.id.ad_page_show_hide_ad).performClick();
        Intent login = nextStarted();
        // Request code 8 marks the login started by the hide action, and the local ad stays
        // unhidden until then.
        assertEquals(8, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertFalse(App.getAdsDao().queryForId("91005").hidden);

        logInOnForm(page, login);
        waitUntil(() -> serverEntry("91005") != null && serverEntry("91005").optBoolean("hidden"));
    }

    @Test
    public void adPageCommentNotepadAndHideBarsReachTheServer() {
        logIn();
        openNotepad(menuNotepad());
        AdPageActivity page = adPage("91010");
        page.findViewById(R.id.ad_page_notepad_comment).performClick();
        // Position 1 is the state Позвонить, which shows at the front of the bar's text.
        comment("Позвонить завтра", 1);
        waitUntil(() -> "Позвонить завтра".equals(serverEntry("91010").optString("comment")));
        assertTrue(textOf(page.findViewById(R.id.ad_page_notepad_comment)).contains("Позвонить. Позвонить завтра"));

        page.findViewById(R.id.ad_page_user_notepad).performClick();
        // The user notepad dialog's items are matched by text, and the Машины item is clicked.
        for (TextView item : views(shownDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if ("Машины".contentEquals(item.getText()))
                item.performClick();
        waitUntil(() -> "Машины".equals(serverEntry("91010").optString("userNotepadName")));
        assertTrue(textOf(page.findViewById(R.id.ad_page_user_notepad)).contains("Машины"));

        TextView hide = page.findViewById(R.id.ad_page_show_hide_ad);
        hide.performClick();
        waitUntil(() -> "Показать".contentEquals(hide.getText()) && serverEntry("91010").optBoolean("hidden"));
        hide.performClick();
        // The same button toggles: its label switches between Показать and Скрыть as the server's
        // hidden flag flips.
        waitUntil(() -> "Скрыть".contentEquals(hide.getText()) && !serverEntry("91010").optBoolean("hidden"));
    }

    @Test
    public void callMadeOfflineIsQueued() throws Exception {
        logIn();
        AdView house = null;
        for (AdView row : rows(openNotepad(menuNotepad())))
            if (textOf(row).contains("Кирпичный дом"))
                house = row;
        // From here on, calls fail to connect, so the comment change cannot reach the server.
        pointAppAt(portWhereNothingListens());
        house.findViewById(R.id.ad_view_notepad_comment).performClick();
        comment("Дорого", 0);
        // Waits for the background call to fail and be queued before the DAO is read.
        backgroundTasksDone();
        // Putting null into a JSONObject removes the key, which drops the date that depends on
        // when the call was made. The call names 91010, so the Кирпичный дом row is that ad.
        assertEquals("{\"firstParameter\":\"91010\",\"actionType\":\"change-comment\",\"secondParameter\":\"Дорого\"}",
                App.getNotepadTransactionDao().queryForAll().get(0).toJSON().put("date", null).toString());
    }
}
