/*
 * Walks the register tab of the login screen through a rejected submit and then a successful one.
 * The first try uses a taken e-mail, a short password and a wrong captcha answer. The server's 103
 * reply shows all messages in one dialog, colours the wrong fields and brings a new captcha. The
 * second try, with a new e-mail, a valid password and the new captcha, registers the user, logs
 * them in and finishes the screen.
 */
package ru.melsatix.android.controller.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.model.User;
import ru.melsatix.android.view.forms.SimpleForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The register tab of the login screen, a form built by the server with a captcha. */
public class RegisterTest extends FormTestBase {

    @Test
    public void registerAfterA103WithANewCaptcha() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(App.getContext(), LoginActivity.class)).setup().get();
        SimpleForm form = form(login);
        String code = captcha(form, null);
        input(form, "email").setText("user@example.com");
        input(form, "password").setText("123");
        // Putting "x" in front makes the captcha answer wrong on purpose.
        input(form, "imageCode").setText("x" + code);
        form.submit.performClick();

        // 103: the messages in a dialog, the wrong fields red, a new captcha
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        String messages = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog text is passed as the assertion message, so a failure shows what the server
        // said.
        assertTrue(messages, messages.contains("Этот e-mail уже зарегистрирован") && messages.contains("Неверный код с картинки"));
        int red = App.getContext().getResources().getColor(R.color.field_fill_error_background);
        assertEquals(red, ((ColorDrawable) input(form, "email").getBackground()).getColor());
        assertEquals(red, ((ColorDrawable) input(form, "password").getBackground()).getColor());
        // Passing the old code waits for a different one, the new captcha that came with the 103
        // reply.
        code = captcha(form, code);
        assertFalse(login.isFinishing());

        input(form, "email").setText("new@example.com");
        input(form, "password").setText("secret1");
        input(form, "imageCode").setText(code);
        form.submit.performClick();
        waitUntil(login::isFinishing);
        assertEquals("Регистрация завершена. Вы вошли как new@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Registration leaves the new user saved as the logged-in user.
        assertEquals("new@example.com", User.getSavedUserName());
    }
}
