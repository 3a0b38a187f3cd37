/*
 * Checks the notepad sync, started by the notepad's sync action and awaited through its progress
 * dialog, and the login that the notepad requires. The main test fills the local queue with
 * offline calls and adds a local user notepad the server lacks. After one sync it checks that the
 * queue is empty, twelve ads are marked in the notepad, the user notepads and life states match
 * the server, and a last sync date is stored. The other two tests start logged out. The notepad
 * asks for a login with request code 1, syncs once that login succeeds, and finishes when it is
 * cancelled.
 */
package ru.melsatix.android.controller.notepad;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.model.notepad.NotepadTransaction;
import ru.melsatix.android.model.notepad.UserNotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notepad sync (NotepadUtils.updateNotepad) from the notepad's sync icon. */
public class NotepadSyncTest extends NotepadTestBase {

    /**
     * Clicks the sync action and polls until the progress dialog closes, returning the same
     * activity so calls can be chained.
     */
    private static NotepadActivity sync(NotepadActivity notepad) {
        notepad.findViewById(R.id.actionbar_item_sync).performClick();
        waitUntil(() -> !notepad.getProgressDialog().isShowing());
        return notepad;
    }

    @Test
    public void syncSendsQueuedCallsThenTakesTheServersNotepadPageByPage() throws Exception {
        logIn();
        // Twelve queued add calls, for ids 91001 through 91012, are sent by the sync.
        for (int id = 91001; id <= 91012; id++) // calls that failed (offline) wait in the queue
            new NotepadTransaction(String.valueOf(id), "add").saveInDatabase();
        // A queued change-notepad call with an empty name for 91003, which after the sync is in
        // the default notepad Основной.
        new NotepadTransaction("91003", "change-notepad", "").saveInDatabase();
        // A local user notepad unknown to the server; after the sync only the server's Машины is
        // left.
        App.getUserNotepadsDao().create(new UserNotepad("Старый"));
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_auto_sync_min_period), "-1").commit();

        NotepadActivity notepad = sync(openNotepad(menuNotepad()));
        assertEquals(0, App.getNotepadTransactionDao().countOf());
        // The count comes from a DAO query on the notepaded column rather than from the screen.
        assertEquals(12, App.getAdsDao().queryBuilder().where().eq("notepaded", true).countOf()); // pages 1 and 2
        assertEquals("[Машины]", App.getUserNotepadsDao().queryForAll().toString());
        assertEquals(4, App.getNotepadLifeStatesDao().countOf());
        assertEquals("Основной", App.getAdsDao().queryForId("91003").getNotepadName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong("lastSyncDate", 0) > 0);
        // The actionbar text is passed as the failure message; its count shows the twelve synced
        // ads.
        assertTrue(textOf(notepad.findViewById(R.id.actionbar)), textOf(notepad.findViewById(R.id.actionbar)).contains("(12)"));
    }

    @Test
    public void notLoggedInTheSyncAsksToLogInThenSyncs() {
        NotepadActivity notepad = openNotepad(menuNotepad());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is started for a result with request code 1.
        assertEquals(1, shadowOf(notepad).getNextStartedActivityForResult().requestCode);

        logInOnForm(notepad, login);
        assertFalse(notepad.isFinishing());
        // The notepad stays open after the login result, and a sync lists the two seeded ads.
        assertEquals(2, rows(sync(notepad)).size());
    }

    @Test
    public void loginCancelledClosesTheNotepad() {
        NotepadActivity notepad = openNotepad(menuNotepad());
        // Hands RESULT_CANCELED back to the notepad for the login intent it started.
        shadowOf(notepad).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(notepad.isFinishing());
    }
}
