/*
 * Exercises the account settings screen against the test server. The tests cover opening it from
 * the main menu's user bar, rejecting a bad e-mail with a dialog and a red field, saving, keeping
 * typed values across a stop and restart, changing user and logging out. They also cover the 102
 * reply that sends a guest to the login screen, and the menu icons that open web cabinet pages in
 * a browser with the user's id and server code. Tests that need a user log in first through
 * RequestsToServer. The FormTestBase helpers wait for the server-built form and find its inputs by
 * tag.
 */
package ru.melsatix.android.controller.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.account.AccountSettingsActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.forms.SimpleForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account form (load, save, change user, log out) and the web cabinet links of the menu. */
public class AccountSettingsTest extends FormTestBase {

    /**
     * Builds and sets up a fresh account screen with no starting intent, for the steps that reopen
     * it.
     */
    private static AccountSettingsActivity account() {
        return Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
    }

    @Test
    public void menuUserBarOpensTheAccountFormThatSavesThenChangesUser() {
        // The third argument is "remember me", which also makes the server set the lasting "ld"
        // cookie.
        RequestsToServer.login("user@example.com", "qwerty12", true);
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        home.findViewById(R.id.mainmenu_userbar_settings_layout).performClick();
        Intent next = nextStarted(); // the cookies set at login came back: /is-user-logged-in knows the user
        assertEquals(AccountSettingsActivity.class.getName(), next.getComponent().getClassName());

        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class, next).setup().get();
        SimpleForm form = form(account);
        assertEquals("user@example.com", input(form, "email").getText().toString());
        input(form, "email").setText("");
        // An empty e-mail is submitted to get the error reply: the server's message shows in a
        // dialog and the field's background turns to the error colour.
        form.submit.performClick();
        // The dialog appears only once the server's reply has come, so the test waits for it
        // instead of checking at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Укажите правильный e-mail"));
        assertEquals(App.getContext().getResources().getColor(R.color.field_fill_error_background),
                ((ColorDrawable) input(form, "email").getBackground()).getColor());

        input(form, "email").setText("user@example.com");
        input(form, "name").setText("Иван");
        form.submit.performClick();
        // A successful save finishes the screen with RESULT_OK and a toast.
        waitUntil(account::isFinishing);
        assertEquals("Данные сохранены", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // Reopening builds the form again, so the new name showing in it proves the save was kept.
        form = form(account = account());
        assertEquals("Иван", input(form, "name").getText().toString());
        // The change-user control is found by its shown text with find, walking the form's view
        // tree.
        find(form, null, App.getContext().getString(R.string.change_user_text)).performClick();
        waitUntil(account::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Changing user finishes the screen, opens the login screen and clears the saved user.
        assertNull(User.getSavedUser());
    }

    @Test
    public void typedValuesOutliveLeavingTheFormAndComingBack() {
        RequestsToServer.login("user@example.com", "qwerty12", true);
        ActivityController<AccountSettingsActivity> account = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        input(form(account.get()), "name").setText("Пётр");
        // Walks the activity through pause, stop, restart, start and resume, as when the user
        // leaves and comes back without the activity being destroyed.
        account.pause().stop().restart().start().resume();
        // Background work is let finish before reading, so a reload that replaced the typed text
        // would show up here.
        backgroundTasksDone();
        assertEquals("Пётр", input(form(account.get()), "name").getText().toString());
    }

    @Test
    public void logOutWipesTheLocalUserNotepadAndCookie() throws Exception {
        RequestsToServer.login("user@example.com", "qwerty12", true);
        // Fetching the notepad marks two ads as notepaded and fills the user's notepad table,
        // which gives logout something to wipe.
        NotepadUtils.updateNotepad();
        assertEquals(2, App.getAdsDao().queryForEq("notepaded", true).size());
        assertTrue(App.getUserNotepadsDao().countOf() > 0);

        find(form(account()), null, App.getContext().getString(R.string.logout_text)).performClick();
        assertEquals(TopRubricsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(User.getSavedUser());
        assertEquals(0, App.getAdsDao().queryForEq("notepaded", true).size());
        assertEquals(0, App.getUserNotepadsDao().countOf());
        // Logout also removes the lasting "ld" cookie from the cookies table.
        assertEquals(0, App.getCookiesDao().queryForEq("name", "ld").size());
        // After logout the server answers the logged-in check with 102, the same code that makes
        // the account screen ask for a login.
        assertEquals(102, RequestsToServer.checkUserLogged().code);
    }

    @Test
    public void accountAsksForLoginOn102() {
        // No login comes first here, so the screen's check gets 102 and it starts the login screen
        // for a result.
        AccountSettingsActivity account = account();
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // That request is made only after the server's reply, so the shadow is polled; the
        // one-element array carries the found request out of the lambda.
        waitUntil(() -> (asked[0] = shadowOf(account).getNextStartedActivityForResult()) != null);
        assertEquals(LoginActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        assertEquals(1, asked[0].requestCode);
    }

    @Test
    public void menuIconsOpenMessagesAndPaymentsInTheBrowser() {
        // Logs in without remember me; the saved user still carries its server code.
        RequestsToServer.login("user@example.com", "qwerty12", false);
        String code = User.getSavedUser().getServerCode();
        assertEquals(64, code.length());
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        int[] icons = {R.id.mainmenu_userbar_messages, R.id.mainmenu_userbar_payment_icon};
        // Pages match the icons by index: the messages icon opens the first, the payment icon the
        // second.
        String[] pages = {"/profile/manage-messages", "/mobile/profile/contractors"};
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            Intent browser = nextStarted();
            Uri page = browser.getData();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // Each link points at the test server's port and carries the user id 1 and the saved
            // server code as query parameters.
            assertEquals(server.port(), page.getPort());
            assertEquals(pages[i], page.getPath());
            assertEquals("1", page.getQueryParameter("id"));
            assertEquals(code, page.getQueryParameter("code"));
        }
    }
}
