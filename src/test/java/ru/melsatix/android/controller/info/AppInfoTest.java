/*
 * Drives the About screen the way a user reaches it: a click on the main menu's logo on the first
 * activity, checked to start AppInfoActivity, whose intent then builds that screen. One test
 * raises the server's build number through reflection so the screen shows its update alert. It
 * then follows the update button and a company phone to the intents they start, and restores the
 * number afterwards. The other test opens the contact-developers form and submits a message with a
 * captcha code but no name, expecting a dialog that asks the user to introduce themselves. It then
 * resubmits with a name and a new captcha until the screen finishes with the success toast.
 */
package ru.melsatix.android.controller.info;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.account.FormTestBase;
import ru.melsatix.android.controller.activities.AppInfoActivity;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.view.forms.SimpleForm;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** About (version, new version, company contacts) from the menu's logo; write to the developers. */
public class AppInfoTest extends FormTestBase {

    /**
     * Builds the home activity fully set up and clicks the logo. It asserts that the started
     * intent targets AppInfoActivity, then builds that activity from the same intent, so the
     * screen receives whatever the menu put in it.
     */
    private static AppInfoActivity aboutFromMenuLogo() {
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        home.findViewById(R.id.mainmenu_logo).performClick();
        Intent next = nextStarted();
        assertEquals(AppInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AppInfoActivity.class, next).setup().get();
    }

    @Test
    public void aboutShowsVersionNewVersionAndCompanyPhones() throws Exception {
        // appBuild is a non-public field of the server object, so it is looked up through
        // reflection and made accessible before its value is changed.
        Field build = ApiServer.class.getDeclaredField("appBuild");
        build.setAccessible(true);
        build.setInt(server, 148); // the site has a newer build than this app (147)
        try {
            AppInfoActivity about = aboutFromMenuLogo();
            View alert = about.findViewById(R.id.page_app_info_new_version_alert);
            // The alert depends on an answer that arrives in the background, so its visibility is
            // polled rather than asserted at once.
            waitUntil(() -> alert.getVisibility() == View.VISIBLE);
            assertTrue(textOf(about.findViewById(R.id.page_app_info_version)).contains("3.9.13"));
            about.findViewById(R.id.page_app_info_update_button).performClick();
            assertEquals("market://details?id=ru.melsatix", nextStarted().getDataString());

            // The phone entry is found by its visible text, taken from the same string resource
            // that the tel: URI below is checked against.
            find(about.getWindow().getDecorView(), null, App.getContext().getString(R.string.company_contact_phone_main)).performClick();
            assertEquals("tel:" + App.getContext().getString(R.string.company_contact_phone_main), nextStarted().getDataString());
        } finally {
            // The server field is shared through the base class, so the build goes back to its
            // former value in finally, even when an assertion above fails; later tests then see no
            // newer build.
            build.setInt(server, 147);
        }
    }

    @Test
    public void messageToDevelopersAfterA103WithANewCaptcha() {
        AppInfoActivity about = aboutFromMenuLogo();
        SimpleForm form = form(about);
        // The form exists but stays hidden until the contact-developers tab is chosen.
        assertFalse(form.isShown());
        about.findViewById(R.id.app_info_contact_dev).performClick(); // "contact the developers": the third tab
        waitUntil(form::isShown);

        String code = captcha(form, null);
        input(form, "message").setText("Спасибо за приложение");
        input(form, "imageCode").setText(code);
        form.submit.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Представьтесь, пожалуйста"));
        // The rejected submission is expected to bring a new captcha, so its code is read again
        // with the previous code passed in.
        code = captcha(form, code);

        input(form, "name").setText("Иван");
        input(form, "imageCode").setText(code);
        form.submit.performClick();
        waitUntil(about::isFinishing);
        assertEquals(App.getContext().getString(R.string.send_msg_success_msg), ShadowToast.getTextOfLatestToast());
        // After finishing, the screen has asked to start AppInfoActivity, which is read from the
        // recorded started intents.
        assertEquals(AppInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
