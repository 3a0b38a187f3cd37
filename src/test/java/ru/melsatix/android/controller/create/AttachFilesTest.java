/*
 * Drives the ad form's attachments grid: a test picks a source from the chooser dialog on an empty
 * cell, then plays the outside app's part by writing a file or returning a result intent. It then
 * waits for the attachment to come back from the server and land in the rebuilt grid. The helpers
 * share the static grid field: source records the grid before each choice, and attached waits
 * until the activity's grid is a different view object that holds an item at the wanted index. So
 * source must run before attached for each attachment. The helpers are package-visible, and
 * ManageOwnAdTest reuses them on the paper-ad files screen.
 */
package ru.melsatix.android.controller.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Base64;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.model.AttachedFile;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos from the camera (through the FileProvider) and the gallery, and a YouTube link, in the ad form. */
public class AttachFilesTest extends AdFormTestBase {
    /**
     * Decoded once from Base64. camera writes these bytes to the capture file, the gallery and
     * share tests serve them through the shadow content resolver, and their length is the ordinary
     * size passed to camera.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** The attachments grid before the last source was chosen. */
    private static View grid;

    /**
     * Three attachments are added in order: camera at cell 0, gallery at 1, YouTube at 2. Editing
     * cell 1 sets a caption and makes it main, which moves the gallery picture to index 0 and the
     * camera photo to index 1, and that photo is then deleted. The saved ad's images carry the
     * caption on the first entry and the video link on the second.
     */
    @Test
    public void attachesPhotosAndAVideoWithCaptionMainAndDelete() throws Exception {
        login();
        Activity form = openCreateForm().get();
        camera(form, 0, PNG, PNG.length);
        attached(form, 0);
        ImageView thumbnail = (ImageView) cell(form, 0);
        waitUntil(() -> thumbnail.getDrawable() != null); // from /getUserImage

        // The resolver must serve this URI before the result arrives, because the app reads the
        // picked content through it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(App.getContext().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PNG));
        // Source 1 is the gallery, launched through a chooser, so the result is delivered against
        // the chooser intent.
        IntentForResult gallery = source(form, 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        attached(form, 1);

        youTube(form, 2, "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        assertEquals("dQw4w9WgXcQ", attached(form, 2).onlineVideoCode); // the server's answer to onlineVideoCode

        // Captured before editing so the asserts below can follow where each attachment moves.
        AttachedFile picture = file(form, 1), video = file(form, 2);
        cell(form, 1).performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.signature)).setText("Вид сбоку");
        edit.findViewById(R.id.edit_attached_file_set_main).performClick();
        edit.findViewById(R.id.send_form_and_cancel_send_button).performClick();
        cell(form, 1).performClick(); // the camera photo, now second
        latestDialog().findViewById(R.id.send_form_and_cancel_cancel_button).performClick(); // delete
        // With the picture made main and the camera photo deleted, the video sits at index 1 and
        // index 2 holds no attachment.
        assertEquals(picture, file(form, 0));
        assertEquals(video, file(form, 1));
        assertNull(file(form, 2));

        type(field(form, "title"), "Велосипед");
        type(field(form, "text"), "Горный");
        submit(form);
        // The form passes the created ad's id as an extra of the activity it starts after a
        // successful submit.
        String id = nextStarted().getStringExtra("create_ad_result_ad_id");
        JSONArray images = RequestsToServer.loadAdFromServer(id).data.optJSONArray("images");
        // Two images on the server: the deleted camera photo never reached the saved ad.
        assertEquals(2, images.length());
        assertEquals("Вид сбоку", images.getJSONObject(0).optString("signature"));
        assertTrue(images.getJSONObject(1).optString("extRef").endsWith("v=dQw4w9WgXcQ"));
    }

    /**
     * A share intent (ACTION_SEND with EXTRA_STREAM) must resolve to the create form through the
     * manifest, and the form attaches the streamed URI as its first file without any chooser.
     */
    @Test
    public void aPictureSharedFromAnotherAppIsAttachedToANewAd() throws Exception {
        login();
        Uri picture = Uri.parse("content://media/external/images/media/8");
        shadowOf(App.getContext().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PNG));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        // Resolving through the package manager checks the intent filter itself, not just that the
        // activity can be built.
        ActivityInfo to = App.getContext().getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(CreateNewAdActivity.class.getName(), to.name);
        // setClassName makes the share explicit for the resolved activity, the way the system
        // delivers it.
        Activity form = openCreateForm(Robolectric.buildActivity(CreateNewAdActivity.class, share.setClassName(to.packageName, to.name)).setup()).get();
        assertEquals(picture, attached(form, 0).uri);

        type(field(form, "title"), "Велосипед");
        type(field(form, "text"), "Горный");
        submit(form);
        String id = nextStarted().getStringExtra("create_ad_result_ad_id");
        assertEquals(1, RequestsToServer.loadAdFromServer(id).data.optJSONArray("images").length());
    }

    /**
     * 20 * 1024 * 1024 = 20971520 bytes, so a file one byte longer triggers the toast naming that
     * number and nothing is added at index 0.
     */
    @Test
    public void refusesAFileOver20MbAndALinkThatIsNotYouTube() throws Exception {
        login();
        Activity form = openCreateForm().get();
        // setLength pads the file to 20971521 bytes, so no buffer of that size is needed.
        camera(form, 0, PNG, 20 * 1024 * 1024 + 1);
        waitUntil(() -> "Файл больше 20971520 байт".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(file(form, 0));

        // A non-YouTube host is refused even with a valid-looking v parameter; idling the main
        // looper lets the toast post before it is read.
        youTube(form, 0, "https://example.com/watch?v=dQw4w9WgXcQ");
        ShadowLooper.idleMainLooper();
        assertEquals("Не удалось распознать ссылку на видео", ShadowToast.getTextOfLatestToast());
        assertNull(file(form, 0));
    }

    /** The image cell i of the attachments grid. */
    static View cell(Activity form, int i) {
        GridView grid = form.findViewById(R.id.attached_files_grid);
        // populateItems makes the GridView build its child views so getChildAt can find them;
        // child 1 of each cell is the image view the tests cast to.
        shadowOf(grid).populateItems();
        return ((ViewGroup) grid.getChildAt(i)).getChildAt(1);
    }

    static AttachedFile file(Activity form, int i) {
        // Reads the adapter directly without waiting; null where the adapter holds no attachment
        // at i.
        return (AttachedFile) ((GridView) form.findViewById(R.id.attached_files_grid)).getAdapter().getItem(i);
    }

    /** The attachment i once it has come from the server (and the grid has been built anew with it). */
    static AttachedFile attached(Activity form, int i) {
        // Comparing with the saved grid keeps this from reading the old adapter before the
        // server's answer rebuilds the grid.
        waitUntil(() -> form.findViewById(R.id.attached_files_grid) != grid && file(form, i) != null);
        return file(form, i);
    }

    /** Taps the empty cell, then the source (0 camera, 1 gallery, 2 YouTube) in the chooser. */
    static IntentForResult source(Activity form, int cell, int source) {
        // Saved before the tap so attached can tell the rebuilt grid from this one.
        grid = form.findViewById(R.id.attached_files_grid);
        cell(form, cell).performClick();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(source);
        // The YouTube source opens an input dialog, not an activity, so there is no intent for a
        // result to return.
        return source == 2 ? null : nextForResult(form);
    }

    /** Plays the camera: the photo goes to the file behind the FileProvider URI that the app gave it. */
    static void camera(Activity form, int cell, byte[] photo, long length) throws Exception {
        IntentForResult camera = source(form, cell, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app's own output URI; its last path segment names the file the app will read from
        // its external Pictures directory.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.melsatix.android.fileprovider", out.getAuthority());
        File pictures = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Mode rw creates the file; setLength then pads or truncates it, so the file starts with
        // photo and has exactly length bytes.
        try (RandomAccessFile file = new RandomAccessFile(new File(pictures, out.getLastPathSegment()), "rw")) {
            file.write(photo);
            file.setLength(length);
        }
        // A null data intent, as from a camera given EXTRA_OUTPUT, so the app must read the file
        // it named.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    static void youTube(Activity form, int cell, String link) {
        source(form, cell, 2);
        AlertDialog input = (AlertDialog) latestDialog();
        // The custom view container's first child holds the form fields, and its first child is
        // the link field.
        ViewGroup fields = (ViewGroup) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(link);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
