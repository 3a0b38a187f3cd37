/*
 * Tests password recovery started from the login screen's forgot-password link. The recover helper
 * opens the recovery form, answers its captcha with the code the test server issued last and
 * submits a login. For an e-mail the new password is mailed; for a phone, a confirmation screen
 * takes the SMS code and a new password. server.lastCode() serves each time as the code the server
 * made last: the captcha, the mailed password or the SMS code.
 */
package ru.melsatix.android.controller.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.AccountSettingsActivity;
import ru.melsatix.android.controller.activities.account.ContactConfirmActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.account.RecoverPasswordActivity;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.forms.SimpleForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "Forgot password" on the login screen; by e-mail, or by phone with the code from an SMS. */
public class RecoverPasswordTest extends FormTestBase {

    /** The recovery form opened from the login screen's "forgot password", sent for the given login. */
    private static RecoverPasswordActivity recover(String login) {
        // The login screen is opened first so the recovery form is reached the way a user reaches
        // it.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, new Intent(App.getContext(), LoginActivity.class)).setup().get();
        captcha(form(loginScreen), null); // the register tab's captcha, in the same session, has come
        loginScreen.findViewById(R.id.forgot_password).performClick();
        RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class, nextStarted()).setup().get();
        SimpleForm form = form(recover);
        // Waits for this form's captcha image and takes the code the server made last as the
        // answer.
        String code = captcha(form, null);
        input(form, "login").setText(login);
        // imageCode is the field for the captcha answer.
        input(form, "imageCode").setText(code);
        form.submit.performClick();
        // The form finishes on success; the toast or the next screen then tells which way recovery
        // went.
        waitUntil(recover::isFinishing);
        return recover;
    }

    @Test
    public void newPasswordIsMailed() {
        recover("user@example.com");
        assertEquals("Новый пароль отправлен на user@example.com", ShadowToast.getTextOfLatestToast());
        // The mailed password is the server's last code, and logging in with it succeeds.
        assertEquals(100, RequestsToServer.login("user@example.com", server.lastCode(), false).code);
    }

    @Test
    public void phoneIsConfirmedByTheSmsCode() {
        recover("+7 900 100-20-30");
        Intent next = nextStarted();
        assertEquals(ContactConfirmActivity.class.getName(), next.getComponent().getClassName());
        // Read right after recovery, the server's last code is the SMS code it sent.
        String sms = server.lastCode();
        ContactConfirmActivity confirm = Robolectric.buildActivity(ContactConfirmActivity.class, next).setup().get();
        SimpleForm form = form(confirm);
        // A wrong code, made by putting a digit in front, comes first to get the error dialog and
        // the red code field.
        input(form, "code").setText("0" + sms);
        input(form, "password").setText("newpass1");
        form.submit.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Неверный код"));
        assertEquals(App.getContext().getResources().getColor(R.color.field_fill_error_background),
                ((ColorDrawable) input(form, "code").getBackground()).getColor());
        // Dismissing the error dialog matters for the wait below, which looks for a showing
        // dialog; otherwise the old one would count.
        ShadowDialog.getLatestDialog().dismiss();

        input(form, "code").setText(sms);
        form.submit.performClick();
        Dialog[] done = new Dialog[1];
        // Waits until the latest dialog is a showing one, which is the new success dialog and not
        // the dismissed error.
        waitUntil(() -> (done[0] = ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(textOf(done[0].getWindow().getDecorView()).contains(App.getContext().getString(R.string.confirm_contact_ok)));
        // The success dialog's account button, found by its text, opens the account screen.
        find(done[0].getWindow().getDecorView(), null, App.getContext().getString(R.string.account_button_text)).performClick();
        assertEquals(AccountSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The new password now logs in with the account's e-mail, so the phone and the e-mail
        // share one account.
        assertEquals(100, RequestsToServer.login("user@example.com", "newpass1", false).code);
    }
}
