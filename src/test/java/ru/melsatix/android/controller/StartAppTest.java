/*
 * Starts the app as a launcher would and follows it to the home screen. The tests cover the
 * what's-new dialog, the update offer on a later launch, the rate prompt, history cleanup and the
 * tablet start. launch() looks the launcher activity up through the package manager. Each test
 * reads the dialogs the launcher shows, closes them, and checks which activity starts next. Shared
 * state such as preferences, the stored ads and the recorded dialogs carries across launches
 * within a test, so the order of launches matters.
 */
package ru.melsatix.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.SQLException;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.DatabaseUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from the manifest's launcher activity, shows what's new once, then the home screen. */
public class StartAppTest extends AppTestBase {

    /**
     * The launcher class is found from the package's launch intent and loaded by name, hence the
     * unchecked cast; setup runs create, start and resume.
     */
    @SuppressWarnings("unchecked")
    private static Activity launch() throws Exception {
        Intent launch = App.getContext().getPackageManager().getLaunchIntentForPackage("ru.melsatix");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(launcher, launch).setup();
        return start.get();
    }

    @Test
    public void launcherShowsWhatsNewThenOpensHome() throws Exception {
        Activity start = launch();
        // The printouts only aid debugging; nothing asserts on them.
        System.out.println("Start screen shows:\n" + textOf(start.getWindow().getDecorView()));

        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        System.out.println("Dialog shows:\n" + textOf(whatsNew.getWindow().getDecorView()));
        // Cancelling the dialog is what lets the launcher move on to FirstNotTabletActivity.
        whatsNew.cancel();

        Intent next = nextStarted();
        System.out.println("Next screen: " + next.getComponent().getClassName());
        assertEquals(FirstNotTabletActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whatsNewShowsOncePerVersionThenANewerVersionIsOffered() throws Exception {
        // The executor runs each AsyncTask's work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the update check answers before the home screen opens
        shadowOf(App.getContext().getPackageManager()).getInternalMutablePackageInfo("ru.melsatix").versionCode = 146;
        launch();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        assertNull("no update offer over what's new", ShadowAlertDialog.getLatestAlertDialog());
        whatsNew.cancel();
        assertEquals(FirstNotTabletActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Clears the recorded dialogs so the second launch's dialog is the only one seen.
        ShadowDialog.reset();
        launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("Есть обновление", shadowOf(update).getTitle().toString());
        // The offer being the latest dialog of any kind shows what's new was not shown again.
        assertEquals("no what's new again", update, ShadowDialog.getLatestDialog());
        // Pending main-thread work runs here, so a home start queued behind it would show up.
        ShadowLooper.idleMainLooper();
        assertNull("home waits for the offer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        update.cancel();
        assertEquals(FirstNotTabletActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void rateItIsAskedAfterMoreThanTenLaunchesOverAWeek() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // The version list suppresses what's new, so only the rate prompt can appear. The stored
        // count is 10, and the install date is eight days back (8 × 86,400,000 ms).
        prefs.edit().putString(App.getContext().getString(R.string.setting_update_changes_versions_ignore), ",3.9.13")
                .putInt(App.getContext().getString(R.string.setting_launch_app_count), 10)
                .putLong(App.getContext().getString(R.string.setting_install_date), System.currentTimeMillis() - 8 * 86_400_000L)
                .commit();
        launch();
        assertNull("the tenth launch goes home", ShadowDialog.getLatestDialog());
        assertEquals(FirstNotTabletActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The next launch passes ten launches with more than a week installed, so the prompt
        // appears.
        launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Оцените приложение", shadowOf(rate).getTitle().toString());
        rate.findViewById(R.id.prompt_dialog_agree_button).performClick();
        assertEquals("market", nextStarted().getData().getScheme());
        // Agreeing opens the market, then home, and turns the prompt preference off.
        assertEquals(FirstNotTabletActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(prefs.getBoolean(App.getContext().getString(R.string.setting_show_ratting_prompt), true));
    }

    @Test
    public void startForgetsAdsOpenedLongerAgoThanTheHistoryKeeps() throws Exception {
        for (String id : new String[]{"91001", "91002"}) { // saved as the ad page saves the ad it shows
            Ad ad = Ad.refreshFromJSON(RequestsToServer.loadAdFromServer(id).data, false, true);
            ad.lastOpenDate = System.currentTimeMillis() - (id.equals("91001") ? 31 : 29) * 86_400_000L; // keeps 30 days
            DatabaseUtils.addNewAdToDatabase(ad);
        }
        assertTrue(saved("91001"));
        launch();
        // The cleanup runs asynchronously at start, so the test waits for the 31-day-old ad to go.
        waitUntil(() -> !saved("91001"));
        assertTrue(saved("91002"));
    }

    /**
     * The SQLException is wrapped so the check can sit in waitUntil's lambda.
     */
    private static boolean saved(String firstId) {
        try {
            return App.getAdsDao().queryForId(firstId) != null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartsAtTheTopRubricsItLoaded() throws Exception {
        launch();
        ShadowDialog.getLatestDialog().cancel();
        Intent next = nextStarted();
        assertEquals(TopRubricsActivity.class.getName(), next.getComponent().getClassName());
        // The launcher passes the rubrics it loaded in the data extra, which must include
        // "Недвижимость".
        assertTrue(next.getStringExtra(App.getContext().getString(R.string.data_extra_name)).contains("Недвижимость"));
        TopRubricsActivity home = open(next);
        ViewGroup grid = home.findViewById(R.id.toprubrics_webview_layout);
        waitUntil(() -> grid.getChildCount() > 1);
        // As in the phone grid, count − 2 is the first tile row after the widget.
        assertEquals("3 columns on a tablet", 3, ((ViewGroup) grid.getChildAt(grid.getChildCount() - 2)).getChildCount());
        assertTrue(textOf(grid).contains("Животные"));
    }
}
