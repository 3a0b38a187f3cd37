/*
 * End-to-end tests of the create-ad form against the server: filling fields, the dependent model
 * field, the generated title, server error dialogs, paid ads, contacts, and the result screen that
 * follows a successful submit. Each test logs in through the base class helpers, except where the
 * login flow itself is under test, opens the form, types or chooses values and submits. It then
 * reads the started intent, or reloads the saved ad from the server to check what was stored. The
 * private helpers work through dialogs: contact opens the add or edit dialog, row finds a contact
 * line by its text, and logIn fills the login dialog shown over the form.
 */
package ru.melsatix.android.controller.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateAdResultActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.forms.ads.create.MultiSelectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating an ad, and the create-ad result screen. */
public class CreateAdTest extends AdFormTestBase {
    /**
     * Extra under which the form passes the new ad's id to the result activity.
     */
    private static final String ID = "create_ad_result_ad_id";

    @Test
    public void createsACarAdWithADependentModelAndAGeneratedTitle() throws Exception {
        login();
        Activity form = openCreateForm().get();
        assertEquals("Подать объявление", title(form));
        View model = field(form, "model");
        assertEquals("model waits for a brand", View.GONE, model.getVisibility());
        choose(field(form, "brand"), "Toyota");
        waitUntil(() -> model.getVisibility() == View.VISIBLE);
        choose(model, "RAV4"); // Toyota's models, from /get-limit-values
        type(field(form, "year"), "2018");
        type(field(form, "text"), "Полный привод, один владелец.");
        waitUntil(() -> textOf(field(form, "title")).contains("Toyota RAV4 2018")); // /post/generate-title
        submit(form);

        // A successful submit starts the result activity with the message list and the ad's id,
        // and finishes the form.
        Intent result = nextStarted();
        assertEquals(CreateAdResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Объявление «Toyota RAV4 2018» опубликовано", result.getStringArrayExtra("create_ad_result_messages")[0]);
        // Reloading the ad checks that the chosen model reached the stored properties.
        assertTrue(RequestsToServer.loadAdFromServer(result.getStringExtra(ID)).data.optJSONArray("properties").toString().contains("\"RAV4\""));
        assertTrue(form.isFinishing());
    }

    @Test
    public void createNeedsALoginAndARubric() {
        ActivityController<CreateNewAdActivity> create = fromMenu(3, CreateNewAdActivity.class);
        IntentForResult login = nextForResult(create.get());
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(create.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue("a cancelled login closes", create.get().isFinishing());

        login();
        create = openCreateForm();
        create.get().onBackPressed();
        IntentForResult picker = nextForResult(create.get());
        assertEquals(SubrubricsListActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(create.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue("back from the picker closes", create.get().isFinishing());
    }

    @Test
    public void marksFieldsOn103AndAsksForALoginOn102() throws Exception {
        login();
        Activity form = openCreateForm().get();
        type(field(form, "title"), "Велосипед");
        submit(form); // without the required text
        dialogWith("Введите текст объявления").cancel();
        assertEquals(App.getContext().getResources().getColor(R.color.field_fill_error_background),
                ((ColorDrawable) field(form, "text").getBackground()).getColor());
        type(field(form, "text"), "Горный");

        RequestsToServer.logout(); // e.g. from the account screen, while the form is open
        submit(form);
        // A wrong password shows an error dialog, after which the login dialog is shown again for
        // the second attempt.
        logIn(dialogWith("Войдите, чтобы подать объявление"), "wrong");
        dialogWith("Неверный логин или пароль").cancel();
        logIn(dialogWith("Войдите, чтобы подать объявление"), "qwerty12");
        // The saved text is the one typed before the logout, so the form kept its state through
        // the login.
        assertEquals("Горный", RequestsToServer.loadAdFromServer(nextStarted().getStringExtra(ID)).data.optString("text"));
    }

    @Test
    public void aPaidAdGoesOnToTheSitesPaymentPage() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(browser, web);
        Activity form = bikeForm();
        // With the paid option on, the form opens the site's payment page instead of the result
        // screen, and finishes.
        field(form, "paid").performClick();
        submit(form); // 106
        Intent pay = nextStarted();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The URL carries the new ad's id (digits after 91) and the android registration point;
        // the local server's port varies.
        assertTrue(pay.getDataString(), pay.getDataString().matches("http://localhost:\\d+/profile/services\\?ad=91\\d+&registrationPoint=android"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void resultLeadsToTheAdOrToAnotherAdInTheRubric() throws Exception {
        Activity form = bikeForm();
        submit(form);
        Intent result = nextStarted();
        String id = result.getStringExtra(ID), idExtra = App.getContext().getString(R.string.id_extra_name);

        Activity page = Robolectric.buildActivity(CreateAdResultActivity.class, result).setup().get();
        assertEquals("Объявление сохранено", title(page));
        assertTrue(textOf(page.findViewById(R.id.content)).contains("Объявление «Велосипед» опубликовано"));
        page.findViewById(R.id.page_create_ad_result_more_button).performClick();
        Intent another = nextStarted();
        assertTrue(page.isFinishing());
        assertEquals(701L, (long) ((Rubric) another.getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name))).id);
        Activity again = Robolectric.buildActivity(CreateNewAdActivity.class, another).setup().get();
        waitUntil(() -> field(again, "text") != null); // the form at once, no picker

        // Rebuilt from the same result intent because the more button finished the first page.
        page = Robolectric.buildActivity(CreateAdResultActivity.class, result).setup().get();
        page.findViewById(R.id.page_create_ad_result_ad_page_button).performClick();
        Intent ad = nextStarted();
        assertEquals(AdPageActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(id, ad.getStringExtra(idExtra));
        page = Robolectric.buildActivity(CreateAdResultActivity.class, result).setup().get();
        page.onBackPressed(); // back, too, goes to the ad
        assertEquals(id, nextStarted().getStringExtra(idExtra));
    }

    @Test
    public void contactsDialogAddsEditsAndRemovesContacts() throws Exception {
        Activity form = bikeForm();
        field(form, "contacts").performClick();
        Dialog contacts = latestDialog();
        contact(contacts, null, "Телефон", "+7 911 222-33-44", "после 18:00");
        contact(contacts, null, "E-mail", "bike@example.com", null);
        contact(contacts, "bike@example.com", null, "bikes@example.com", null);
        contact(contacts, null, "Телефон", "+7 911 555-66-77", "до^10:00"); // a comment that holds the separator
        row(contacts, "+7 911 555-66-77").findViewById(R.id.contact_list_item_remove).performClick();
        for (String seed : new String[] {"+7 900 100-20-30", "user@example.com"}) // the seed user's, given by the form
            row(contacts, seed).findViewById(R.id.contact_list_item_remove).performClick();
        contacts.findViewById(R.id.bordered_button).performClick();
        submit(form);

        String id = nextStarted().getStringExtra(ID);
        // The stored JSON keeps the order of adding, maps the kinds to phone and email, and stores
        // a missing comment as an empty string.
        assertEquals("[{\"type\":\"phone\",\"value\":\"+7 911 222-33-44\",\"comment\":\"после 18:00\",\"text\":\"\"},"
                        + "{\"type\":\"email\",\"value\":\"bikes@example.com\",\"comment\":\"\",\"text\":\"\"}]",
                RequestsToServer.loadAdFromServer(id).data.optJSONArray("contacts").toString());
        AdPageActivity page = openAdPage(id);
        // The contacts appear only after the client block is tapped.
        page.findViewById(R.id.ad_client_content).performClick();
        waitUntil(() -> page.findViewById(R.id.page_ad_contacts_layout) != null);
        assertEquals("+7 911 222-33-44\nпосле 18:00\nbikes@example.com\n", textOf(page.findViewById(R.id.page_ad_contacts_layout)));
    }

    @Test
    public void otherTextOfAMultiValuedFieldShowsAsItsValue() throws Exception {
        login();
        CreateNewAdActivity form = openCreateForm().get();
        // Built from inline JSON, so no such field is needed on the server; org.json's parser
        // accepts the unquoted keys and single quotes.
        CreateAdFormField rooms = JsonParser.parseCreateAdFormFields(new JSONArray("[{name: 'Комнат', property: 'rooms', type: 'select', multiple: true,"
                + " anotherName: 'другое', anotherProperty: 'roomsOther', validValues: [{name: '1', value: '1'}, {name: 'другое', value: ''}]}]")).get(0);
        MultiSelectView view = new MultiSelectView(form, rooms, null);
        choose(view, "другое");
        ((EditText) latestDialog().findViewById(R.id.other_property_text)).setText("Студия");
        latestDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        assertEquals("Студия", view.valueView.getText().toString());
    }

    /** Logs in and opens the form with its required fields filled in. */
    private static Activity bikeForm() {
        login();
        Activity form = openCreateForm().get();
        type(field(form, "title"), "Велосипед");
        type(field(form, "text"), "Горный");
        return form;
    }

    /** Adds a contact (old null) or edits the one that shows old, through the contact's dialog. */
    private static void contact(Dialog contacts, String old, String kind, String value, String comment) {
        (old == null ? contacts.findViewById(R.id.contacts_field_add_contact)
                : row(contacts, old).findViewById(R.id.contact_list_item_edit_button)).performClick();
        Dialog edit = latestDialog();
        // The edit form's children by position: 0 the kind chooser, 1 the value, 2 the comment. A
        // null kind or comment leaves that field as it is.
        ViewGroup fields = edit.findViewById(R.id.edit_contact_form);
        if (kind != null) choose(fields.getChildAt(0), kind);
        type(fields.getChildAt(1), value);
        if (comment != null) type(fields.getChildAt(2), comment);
        edit.findViewById(R.id.send_form_and_cancel_send_button).performClick();
    }

    private static View row(Dialog contacts, String value) {
        ViewGroup rows = contacts.findViewById(R.id.contacts_field_layout);
        // The first row whose text contains value wins, so a value that is a substring of an
        // earlier row's text picks that row.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (textOf(rows.getChildAt(i)).contains(value)) return rows.getChildAt(i);
        throw new AssertionError(value + " not in " + textOf(rows));
    }

    private static void logIn(Dialog form, String password) {
        // Looks the fields up by tag across the dialog's decor view; get(0) takes the first match
        // for each tag.
        ViewGroup root = (ViewGroup) form.getWindow().getDecorView();
        ((EditText) ViewUtils.findViewWithTagRecursively(root, "username").get(0)).setText("user@example.com");
        ((EditText) ViewUtils.findViewWithTagRecursively(root, "bpass").get(0)).setText(password);
        form.findViewById(R.id.send_form_and_cancel_send_button).performClick();
    }
}
