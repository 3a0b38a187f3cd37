package ru.melsatix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;
import stubserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in API server on a free port and points the app (its port preferences) at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null)
            server = ApiServer.start(0);
        pointAppAt(server.port());
    }

    /** Sets the app's port preferences (the stand-in's port, or one where nothing listens). */
    protected static void pointAppAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_api_http_port), String.valueOf(port))
                .putString(App.getContext().getString(R.string.setting_api_https_port), String.valueOf(port))
                .commit();
        RetrofitManager.getInstance().refreshApiClient();
    }

    /** A port of this machine where nothing listens: the site's server is down. */
    protected static int portWhereNothingListens() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Lets the test's background tasks end before its app does: late ones would write into the next test's database. */
    @After
    public void backgroundTasksDone() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 2; i++) {
            waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
            ShadowLooper.idleMainLooper();
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Runs the main looper and waits for background work until the condition holds (30 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity that the app started, waiting for it. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Shows the activity; the background tasks it starts meanwhile begin once it is shown. Robolectric runs the
     * looper between the steps of setup(), and a task's result handled before the window is attached finds the
     * fragment not yet visible (AdFragment drops the page then); on a device the window comes first.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
    }

    /** Builds and shows the activity that an intent the app started names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A finger's tap (down, up) on a view whose touch listener does the click (menu items, ad rows). */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the first row of a list (a screen's or a dialog's) whose text contains the given text. */
    protected static void clickRow(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (textOf(row).contains(text)) {
                if (!list.performItemClick(row, i, list.getAdapter().getItemId(i)))
                    row.performClick();
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The title that the screen's action bar shows. */
    protected static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /** All the text that a view tree shows. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
