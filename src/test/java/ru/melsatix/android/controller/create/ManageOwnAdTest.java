/*
 * Exercises the manage tools that the ad page shows for one's own ad, each found by its visible
 * title. The tools act on the server at once, show text, open the site in a browser, ask for
 * confirmation, log in, or reload the page. It also follows the edit tool into the prefilled
 * create form and back, and the paper tool into the paper files screen. There, the AttachFilesTest
 * helpers delete one image and add a camera photo. Results are checked through toasts, dialogs,
 * started intents, the page's content text, or the ad reloaded from the server.
 */
package ru.melsatix.android.controller.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.create.EditPaperAdFilesActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manage tools on one's own ad, editing an ad, and the files of a paper ad. */
public class ManageOwnAdTest extends AdFormTestBase {

    @Test
    public void toolsRaiseShowStatusOpenTheSiteAndTakeTheAdOff() throws Exception {
        login();
        AdPageActivity page = openAdPage("91001");
        ViewGroup tools = page.findViewById(R.id.ad_page_manage_tools);
        tool(tools, "Поднять объявление").performClick(); // free
        waitUntil(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));

        tool(tools, "Статус").performClick(); // textOnly
        assertTrue(textOf(latestDialog()).contains("Объявление видят все посетители сайта"));
        assertEquals(View.GONE, latestDialog().findViewById(R.id.send_form_and_cancel_send_button).getVisibility());
        latestDialog().cancel();

        tool(tools, "Выделить объявление").performClick(); // web
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString(), site.getDataString().endsWith("/profile/services?ad=91001&registrationPoint=android"));

        tool(tools, "Снять объявление").performClick(); // needConfirm
        Dialog confirm = latestDialog();
        // The first line of the dialog's text is its title.
        assertEquals("Подтвердите действие", textOf(confirm).split("\n")[0]);
        confirm.findViewById(R.id.send_form_and_cancel_send_button).performClick();
        waitUntil(() -> find(tools, "Опубликовать объявление") != null); // the page reloads after the broadcast
        assertTrue(textOf(page.findViewById(R.id.content)).contains("Объявление снято с публикации"));
    }

    @Test
    public void aToolWithAnIconURLShowsTheServersIcon() {
        login();
        TextView status = (TextView) tool(openAdPage("91001").findViewById(R.id.ad_page_manage_tools), "Статус");
        waitUntil(() -> status.getCompoundDrawables()[0] != null);
        assertEquals(32, ((BitmapDrawable) status.getCompoundDrawables()[0]).getBitmap().getWidth()); // the stand-in's /img/tool- placeholder
        assertNull(status.getCompoundDrawables()[1]); // on a phone: left of the word, not also on top
    }

    @Test
    public void loginToolLogsInAndRefreshReloads() throws Exception {
        AdPageActivity page = openAdPage("91007");
        ViewGroup tools = page.findViewById(R.id.ad_page_manage_tools);
        tool(tools, "Управлять объявлением").performClick(); // login
        assertTrue(textOf(latestDialog()).contains("Это ваше объявление? Войдите, чтобы управлять им"));
        latestDialog().findViewById(R.id.send_form_and_cancel_send_button).performClick();
        IntentForResult login = nextForResult(page);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        login(); // what the login screen does
        // An OK result, even with an empty intent, makes the page reload its tools.
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> find(tools, "Обновить") != null);

        String before = textOf(page.findViewById(R.id.content));
        RequestsToServer.manageAd("/profile/manage-an?ad=91007&action=up", ""); // raised elsewhere, e.g. on the site
        tool(tools, "Обновить").performClick(); // refresh
        waitUntil(() -> !textOf(page.findViewById(R.id.content)).equals(before)); // the new publication date
    }

    @Test
    public void editToolOpensThePrefilledFormAndSavesTheAd() throws Exception {
        login();
        AdPageActivity page = openAdPage("91001");
        tool(page.findViewById(R.id.ad_page_manage_tools), "Редактировать").performClick();
        IntentForResult edit = nextForResult(page);
        assertEquals(88, edit.requestCode);
        Activity form = Robolectric.buildActivity(CreateNewAdActivity.class, edit.intent).setup().get();
        waitUntil(() -> field(form, "price") != null);
        assertTrue(textOf(field(form, "title")).contains("Toyota Camry, 2015"));
        assertTrue(textOf(field(form, "price")).contains("1250000"));
        assertTrue(textOf(field(form, "model")).contains("Camry"));

        type(field(form, "price"), "1190000");
        submit(form);
        dialogWith("Изменения сохранены").cancel();
        waitUntil(form::isFinishing);
        // The two activities are built separately, so the form's result is handed to the page by
        // hand.
        shadowOf(page).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
        waitUntil(() -> textOf(page.findViewById(R.id.content)).contains("1 190 000 руб.")); // the same ad, saved (oldAdUnifId)
    }

    @Test
    public void paperAdFilesTakeAPhotoAndLoseAnother() throws Exception {
        login();
        AdPageActivity page = openAdPage("91007");
        // Read before the change so the deleted image's path can be checked for absence
        // afterwards.
        String lost = RequestsToServer.loadAdFromServer("91007").data.optJSONArray("images").getJSONObject(0).optString("bigFile");
        tool(page.findViewById(R.id.ad_page_manage_tools), "Фото в газете").performClick();
        Intent paper = nextStarted();
        assertEquals(EditPaperAdFilesActivity.class.getName(), paper.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(EditPaperAdFilesActivity.class, paper).setup().get();
        assertEquals("Файлы для газеты", title(form));
        waitUntil(() -> form.findViewById(R.id.attached_files_grid) != null && AttachFilesTest.file(form, 2) != null);
        ImageView thumbnail = (ImageView) AttachFilesTest.cell(form, 0);
        waitUntil(() -> thumbnail.getDrawable() != null); // from /getUserImage

        thumbnail.performClick();
        latestDialog().findViewById(R.id.send_form_and_cancel_cancel_button).performClick(); // delete
        AttachFilesTest.camera(form, 2, AttachFilesTest.PNG, AttachFilesTest.PNG.length);
        AttachFilesTest.attached(form, 2);
        submit(form);
        waitUntil(form::isFinishing);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        String images = RequestsToServer.loadAdFromServer("91007").data.optJSONArray("images").toString();
        assertEquals(3, new JSONArray(images).length());
        // The JSON string escapes each slash, so the path is escaped the same way before the
        // search.
        assertFalse(images.contains(lost.replace("/", "\\/")));
    }

    private static View tool(ViewGroup tools, String title) {
        // find returns null when no view shows the title; the assertion message then lists the
        // tools' text.
        View tool = find(tools, title);
        assertTrue(title + " not in " + textOf(tools), tool != null);
        return tool;
    }
}
