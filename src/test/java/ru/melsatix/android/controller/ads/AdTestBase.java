package ru.melsatix.android.controller.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.view.content.ads.AdView;

import static org.robolectric.Shadows.shadowOf;

/** The ways the tests of the ad page reach it, and the small view lookups they share. */
abstract class AdTestBase extends AppTestBase {

    /** Opens the ads list of a leaf rubric as the subrubric list does and taps the row that shows the text. */
    static Intent openFromList(String rubric, String text) {
        ArrayList<AdsFilter> filters = new ArrayList<>();
        filters.add(new AdsFilter("rubric", rubric, "", "number", string(R.string.rubric_text)));
        filters.add(new AdsFilter("type", string(R.string.alltype_url_value),
                string(R.string.all_text), "three-button", string(R.string.type_text)));
        Activity desk = launch(AdsDeskActivity.class, new Intent(App.getContext(), AdsDeskActivity.class)
                .putParcelableArrayListExtra(string(R.string.filters_extra_name), filters));
        AdView[] row = new AdView[1];
        waitUntil(() -> {
            for (AdView v : views(desk.getWindow().getDecorView(), AdView.class))
                if (textOf(v).contains(text)) row[0] = v;
            for (ListView list : views(desk.getWindow().getDecorView(), ListView.class))
                if (row[0] == null)
                    list.setSelection(list.getLastVisiblePosition()); // scrolls on to the rows below
            return row[0] != null;
        });
        touch(row[0], 5, 5, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        return nextStarted();
    }

    /** The ad page as a link to the ad on the site opens it. */
    static Intent siteLink(String firstId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/ad-" + firstId));
    }

    /** Builds the ad page with the intent and waits until its title is shown. */
    static AdPageActivity showAd(Intent intent) {
        AdPageActivity page = launch(AdPageActivity.class, intent);
        waitUntil(() -> page.findViewById(R.id.ad_page_title) != null && textOf(page.findViewById(R.id.ad_page_title)).length() > 1);
        return page;
    }

    static void touch(View view, float x, float y, int... actions) {
        long t = SystemClock.uptimeMillis();
        for (int action : actions)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The text view of the tree that shows exactly this text. */
    static TextView withText(View root, String text) {
        for (TextView v : views(root, TextView.class))
            if (v.getText().toString().equals(text))
                return v;
        throw new AssertionError("no view shows " + text);
    }

    /** The window of the dialog shown last. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String string(int id) {
        return App.getContext().getString(id);
    }

    /** The text of the latest toast, waiting for one. */
    static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Installs an app on the device, handling the action (with the data scheme or type, if given) if one is. */
    static void installApp(String app, String action, String scheme, String type) throws Exception {
        ComponentName main = new ComponentName(app, app + ".Main");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = app;
        if (action == null)
            return;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        if (type != null)
            filter.addDataType(type);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
