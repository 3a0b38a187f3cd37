/*
 * Opens an ad page, taps its client block and checks the contacts it shows and what each one does.
 * A phone offers a call and an SMS, e-mail and site go through the system chooser, and an address
 * opens the in-app map. Fake apps are installed for each intent with installApp so the app finds
 * something to start. Before the dialer is installed, the call gives a toast instead. The phone
 * helper opens the phone's action dialog, and the chosen helper unwraps chooser intents.
 */
package ru.melsatix.android.controller.ads;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import org.junit.Test;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.MapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The client block of the ad page opens the contacts screen, whose contacts start their actions. */
public class AdContactsTest extends AdTestBase {

    @Test
    public void clientBlockOpensContactsAndTheirActions() throws Exception {
        AdPageActivity page = showAd(siteLink("91003"));
        page.findViewById(R.id.ad_client_content).performClick();
        // The contacts come in after the click, so the test waits until the layout exists and
        // already shows the phone.
        waitUntil(() -> page.findViewById(R.id.page_ad_contacts_layout) != null
                && textOf(page.findViewById(R.id.page_ad_contacts_layout)).contains("+7 902 333-44-55"));
        View contacts = page.findViewById(R.id.page_ad_contacts_layout);
        assertEquals("Автосалон «Баварец»\n", textOf(contacts.findViewById(R.id.ad_client_name)));
        CharSequence phoneText = withText(contacts, "+7 902 333-44-55").getText();
        // The phone text carries exactly one colour span, which gives it the link look.
        assertTrue("a phone shows in the link colour", phoneText instanceof Spanned
                && ((Spanned) phoneText).getSpans(0, phoneText.length(), ForegroundColorSpan.class).length == 1);

        // a phone offers a call and an SMS; with no dialer on the device the app says so
        phone(contacts, R.string.text_call);
        assertEquals(string(R.string.device_havent_this_function), toast());
        installApp("com.example.dialer", Intent.ACTION_DIAL, "tel", null);
        installApp("com.example.sms", Intent.ACTION_VIEW, "smsto", null);
        phone(contacts, R.string.text_call);
        assertEquals("tel:+7 902 333-44-55", nextStarted().getDataString());
        phone(contacts, R.string.text_sms);
        // The SMS link writes the number differently from the call link, with the last groups
        // joined: "smsto:+7 902 3334455".
        assertEquals("smsto:+7 902 3334455", nextStarted().getDataString());

        // e-mail and site go through the system's chooser
        installApp("com.example.chooser", Intent.ACTION_CHOOSER, null, null);
        withText(contacts, "bmw@example.com").performClick();
        Intent mail = chosen(nextStarted());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address is rebuilt from the scheme and the scheme-specific part of the
        // intent's data.
        assertEquals("mailto:bmw@example.com", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        withText(contacts, "https://bavarec.example").performClick();
        assertEquals("https://bavarec.example", chosen(nextStarted()).getDataString());

        withText(contacts, "Самара, Московское шоссе, 18").performClick();
        Intent map = nextStarted();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Самара, Московское шоссе, 18", map.getStringExtra("address"));
    }

    private static void phone(View contacts, int action) {
        withText(contacts, "+7 902 333-44-55").performClick();
        // Clicking the phone opens a dialog, and the action in it is picked by its shown text.
        withText(dialog(), string(action)).performClick();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the intent that was actually asked for in EXTRA_INTENT, and that
        // wrapped intent is what the assertions check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
