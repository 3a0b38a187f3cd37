package ru.melsatix.android.controller.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.fragments.account.LoginFormFragment;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.content.ads.AdView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The notepad tests: the seed user's notepad is 91003 (comment, state "Позвонить", notepad "Машины") and 91010. */
abstract class NotepadTestBase extends AppTestBase {

    /**
     * Robolectric's spinner shadow calls the listener already set from inside setSelection; a device calls the
     * listener of the time of the next layout. NotepadFragment sets a new adapter and selection before its new
     * listener, so the device's behaviour is asked for.
     */
    @BeforeClass
    public static void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Each test starts from the seed's notepad: a fresh stand-in server. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = null;
        pointAppAtServer();
    }

    static void logIn() {
        assertEquals(100, RequestsToServer.login("user@example.com", "qwerty12", false).code);
    }

    /** The intent of the side menu's Notepad item. */
    static Intent menuNotepad() {
        return new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClass(App.getContext(), NotepadActivity.class);
    }

    /** Opens the notepad and waits for the sync it starts on opening (its progress dialog) to end. */
    static NotepadActivity openNotepad(Intent intent) {
        NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class, intent).setup().get();
        waitUntil(() -> !notepad.getProgressDialog().isShowing());
        ShadowLooper.idleMainLooper();
        return notepad;
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (root.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    static List<AdView> rows(Activity activity) {
        return views(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>());
    }

    static Dialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The server's notepad as the app reads it in a sync (page 1: all of the seed's). */
    static JSONObject serverNotepad() {
        return RequestsToServer.loadAdsFromServerNotepad(1).data;
    }

    /** The server's notepadAd of an ad, null when the ad is not in the server's notepad. */
    static JSONObject serverEntry(String firstId) {
        JSONArray ads = serverNotepad().optJSONArray("ads");
        for (int i = 0; i < ads.length(); i++)
            if (firstId.equals(ads.optJSONObject(i).optString("firstId")))
                return ads.optJSONObject(i).optJSONObject("notepadAd");
        return null;
    }

    /** Logs in on the login screen the app started for a result, and hands its result back to the caller. */
    static void logInOnForm(Activity caller, Intent loginIntent) {
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        View form = null;
        for (androidx.fragment.app.Fragment fragment : login.getSupportFragmentManager().getFragments())
            if (fragment instanceof LoginFormFragment)
                form = fragment.getView();
        ((EditText) form.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("qwerty12");
        form.findViewById(R.id.submit).performClick();
        waitUntil(login::isFinishing);
        shadowOf(caller).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
