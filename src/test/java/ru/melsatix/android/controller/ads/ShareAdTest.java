/*
 * Covers the share dialog of the ad page. shareItem waits for the share icon in the action bar,
 * taps it and returns the dialog row that holds a given label, so each item is found by its
 * visible text. One test copies the ad's text to the clipboard, then sends it through an installed
 * app that accepts plain text, and checks that the sent text matches the copy. The other test
 * opens the send-to-friend form, waits for the captcha image and fills the form with the code the
 * test server last issued before sending it.
 */
package ru.melsatix.android.controller.ads;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.SendMessageToFriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing an ad from its page, and sending it to a friend by e-mail. */
public class ShareAdTest extends AdTestBase {

    /** Taps the action bar's share icon and gives the dialog's item that shows the text. */
    private static View shareItem(AdPageActivity page, String text) {
        // The share icon may not exist yet when showAd returns, so the test waits for it before
        // tapping.
        waitUntil(() -> page.findViewById(R.id.actionbar_item_share) != null);
        page.findViewById(R.id.actionbar_item_share).performClick();
        // The label's parent row takes the click, not the label itself.
        return (View) withText(dialog(), text).getParent();
    }

    @Test
    public void shareCopiesTheTextAndSendsIt() throws Exception {
        // The installed app accepts ACTION_SEND for text/plain, so the share dialog lists it under
        // its package name, which installApp sets as its label.
        installApp("com.example.mail", Intent.ACTION_SEND, null, "text/plain");
        AdPageActivity page = showAd(siteLink("91003"));
        shareItem(page, string(R.string.copy_text_text)).performClick();
        String copied = ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text begins with the title, then the ad's link on the test server, then the
        // ad's fields, with blank lines between these parts.
        assertTrue(copied.startsWith("BMW X5, 2012\n\nhttp://localhost:" + server.port() + "/ad-91003\n\nМарка: BMW\n"));
        assertTrue(copied.endsWith("Дизель, полный привод, кожаный салон. Торг у капота.\n\n"));

        shareItem(page, "com.example.mail").performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent is aimed at the chosen app's package.
        assertEquals("com.example.mail", sent.getPackage());
        assertEquals("BMW X5, 2012 " + string(R.string.share_ads_link_title_postfix),
                sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text that is sent is exactly the text copied to the clipboard.
        assertEquals(copied, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adIsSentToAFriendWithTheServersForm() {
        AdPageActivity page = showAd(siteLink("91003"));
        shareItem(page, string(R.string.send_msg_to_friend_page_title)).performClick();
        Intent intent = nextStarted();
        assertEquals(SendMessageToFriend.class.getName(), intent.getComponent().getClassName());
        SendMessageToFriend friend = launch(SendMessageToFriend.class, intent);
        View form = friend.findViewById(R.id.send_message_main_layout);
        // The form is ready only once the captcha ImageView tagged with the captcha tag exists and
        // holds a drawable.
        waitUntil(() -> form.findViewWithTag(string(R.string.captcha_image_tag)) != null
                && ((ImageView) form.findViewWithTag(string(R.string.captcha_image_tag))).getDrawable() != null);
        ((EditText) form.findViewWithTag("emailFriend")).setText("friend@example.com");
        ((EditText) views(form.findViewWithTag("imageCode"), EditText.class).get(0)).setText(server.lastCode());
        // The captcha field holds the code from server.lastCode, so sending the form succeeds.
        withText(form, string(R.string.send_button_text)).performClick();
        assertEquals(string(R.string.send_msg_success_msg), toast());
    }
}
