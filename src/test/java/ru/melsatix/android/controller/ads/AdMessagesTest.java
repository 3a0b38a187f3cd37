/*
 * Covers the two forms that an ad page opens: a message to the ad's author and a complaint about
 * the ad. openForm goes from the page to the form screen. It taps a page button, optionally taps
 * an item of the dialog that button shows, checks the started intent, launches it and waits until
 * the form's fields exist. The tests fill fields found by their tags and press the button found by
 * its label through send, then read the result from the toast. The server's answers 103 and 102
 * are triggered by sending an empty message and then a message without an e-mail.
 */
package ru.melsatix.android.controller.ads;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.SendMessageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Writing to the ad's author and complaining about the ad, with the forms the ad page carries. */
public class AdMessagesTest extends AdTestBase {

    /** Opens the ad page, taps the button and, in the dialog it may open, the item with the id; gives the form screen. */
    private static SendMessageActivity openForm(int button, int item) {
        // Every form is opened from the same ad, so the code extra checked below is always the
        // same.
        AdPageActivity page = showAd(siteLink("91003"));
        page.findViewById(button).performClick();
        // An item of 0 means the button starts the form itself, with no dialog of choices in
        // between.
        if (item != 0)
            ShadowDialog.getLatestDialog().findViewById(item).performClick();
        Intent form = nextStarted();
        assertEquals(SendMessageActivity.class.getName(), form.getComponent().getClassName());
        // The extra carries the ad's code, 1003, rather than the id 91003 used in the link.
        assertEquals("1003", form.getStringExtra(string(R.string.code_extra_name)));
        SendMessageActivity activity = launch(SendMessageActivity.class, form);
        // The form has no EditText at first, so the wait holds until at least one field has been
        // built.
        waitUntil(() -> !views(activity.findViewById(R.id.send_message_main_layout), EditText.class).isEmpty());
        return activity;
    }

    /**
     * Presses the view in the form whose text equals the send-button label.
     */
    private static void send(View form) {
        withText(form, string(R.string.send_button_text)).performClick();
    }

    @Test
    public void writeToAuthorSendsTheFormToItsActionUrl() {
        SendMessageActivity activity = openForm(R.id.ad_page_send_msg, R.id.ad_page_send_msg_from_form);
        View form = activity.findViewById(R.id.send_message_main_layout);
        ((EditText) form.findViewWithTag("message")).setText("Здравствуйте! Машина ещё продаётся?");
        ((EditText) form.findViewWithTag("emailToAuthor")).setText("buyer@example.com");
        send(form);
        // toast waits until a toast exists and returns its text, which here is the success
        // message.
        assertEquals(string(R.string.send_msg_success_msg), toast());
        // The form screen finishes itself after a successful send.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void emptyMessageIsMarkedAndAnAnswerWithoutEmailAsksForIt() {
        SendMessageActivity activity = openForm(R.id.ad_page_send_msg, R.id.ad_page_send_msg_from_form);
        View form = activity.findViewById(R.id.send_message_main_layout);
        // Sending with nothing typed gets an error answer instead of a success.
        send(form);
        // 103: the server's message is shown and its field turns red
        waitUntil(() -> form.findViewWithTag("message").getBackground() instanceof ColorDrawable);
        // The error background is a plain ColorDrawable, so its colour can be compared with the
        // error colour resource.
        assertEquals(App.getContext().getColor(R.color.field_fill_error_background),
                ((ColorDrawable) form.findViewWithTag("message").getBackground()).getColor());
        assertTrue(textOf(dialog()).contains("Введите текст сообщения"));

        // 102: without an e-mail the server asks for one in a dialog, and the message goes with it
        ((EditText) form.findViewWithTag("message")).setText("Здравствуйте!");
        // The current dialog is remembered so that the wait can tell the new e-mail prompt apart
        // from the error dialog already on screen.
        Dialog before = ShadowDialog.getLatestDialog();
        send(form);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        View asked = dialog();
        ((EditText) asked.findViewWithTag("emailToAuthor")).setText("buyer@example.com");
        // The prompt's own send button submits the message together with the e-mail typed into the
        // prompt.
        asked.findViewById(R.id.send_form_and_cancel_send_button).performClick();
        // The send succeeds once the e-mail is supplied.
        assertEquals(string(R.string.send_msg_success_msg), toast());
    }

    @Test
    public void complaintIsSent() {
        // The complaint button starts the form directly, so 0 is passed as the dialog item.
        SendMessageActivity activity = openForm(R.id.ad_page_send_claim, 0);
        View form = activity.findViewById(R.id.send_message_main_layout);
        // Every radio button in the form is visited, and only the one labelled with the chosen
        // reason is clicked.
        for (RadioButton reason : views(form, RadioButton.class))
            if (reason.getText().toString().equals("Мошенничество"))
                reason.performClick();
        send(form);
        assertEquals(string(R.string.send_msg_success_msg), toast());
    }
}
