package ru.melsatix.android.controller.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.view.forms.ads.create.InputTextView;

import static org.robolectric.Shadows.shadowOf;

/** Reaches the ad form and the ad page as a user does; fills fields through their dialogs. */
public abstract class AdFormTestBase extends AppTestBase {

    /** FileProvider keeps its roots statically, as for one process: each test's app has other folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static void login() {
        RequestsToServer.login("user@example.com", "qwerty12", true);
    }

    /** The home's side menu item (3 create ad, 4 my ads) → the activity it starts. */
    protected static <T extends Activity> ActivityController<T> fromMenu(int item, Class<T> type) {
        ListView menu = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get().findViewById(R.id.main_menu_items);
        tap(menu.getAdapter().getView(item, null, menu));
        return Robolectric.buildActivity(type, nextStarted()).setup();
    }

    /** Menu → create ad → the rubric picker (Авто, then Легковые автомобили) → the first ad type tab. */
    protected static ActivityController<CreateNewAdActivity> openCreateForm() {
        return openCreateForm(fromMenu(3, CreateNewAdActivity.class));
    }

    /** The create-ad screen, however it was opened → the rubric picker → the first ad type tab. */
    protected static ActivityController<CreateNewAdActivity> openCreateForm(ActivityController<CreateNewAdActivity> create) {
        for (int i = 0; i < 2; i++) {
            IntentForResult pick = nextForResult(create.get());
            SubrubricsListActivity picker = Robolectric.buildActivity(SubrubricsListActivity.class, pick.intent).setup().get();
            ListView rubrics = picker.findViewById(R.id.subrubrics_list);
            waitUntil(() -> rubrics.getChildCount() > 0);
            rubrics.performItemClick(rubrics.getChildAt(0), 0, 0);
            shadowOf(create.get()).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        create.pause().stop().restart().resume();
        ((ViewGroup) create.get().findViewById(R.id.create_ad_types_layout)).getChildAt(0).performClick();
        waitUntil(() -> field(create.get(), "text") != null);
        return create;
    }

    /** The ad page with its manage tools; the window shows before the ad comes, as on a device. */
    protected static AdPageActivity openAdPage(String firstId) {
        Intent open = new Intent(App.getContext(), AdPageActivity.class).putExtra(App.getContext().getString(R.string.id_extra_name), firstId);
        AdPageActivity page = launch(AdPageActivity.class, open);
        waitUntil(() -> ((ViewGroup) page.findViewById(R.id.ad_page_manage_tools)).getChildCount() > 0);
        return page;
    }

    /** Taps the form's submit button (after forgetting the activities started so far). */
    protected static void submit(Activity form) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        form.findViewById(R.id.fields_layout).findViewById(R.id.bordered_button).performClick();
    }

    /** The next activity started for a result (plain starts are listed there too). */
    protected static IntentForResult nextForResult(Activity activity) {
        IntentForResult[] next = new IntentForResult[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0);
        return next[0];
    }

    protected static View field(Activity form, String property) {
        return form.findViewById(R.id.fields_layout).findViewWithTag(property);
    }

    /** The first view of the tree that shows the text. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String textOf(Dialog dialog) {
        return textOf(dialog.getWindow().getDecorView());
    }

    /** The newest showing dialog with the text, once there is one. */
    protected static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--)
                if (shown.get(i).isShowing() && textOf(found[0] = shown.get(i)).contains(text)) return true;
            return false;
        });
        return found[0];
    }

    /** Taps a select field, then the value in its list. */
    protected static void choose(View select, String value) {
        select.performClick();
        ListView items = latestDialog().findViewById(R.id.items_list_in_dialog);
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getChildCount(); i++)
            if (find(items.getChildAt(i), value) != null) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError(value + " not in " + textOf(items));
    }

    /** Taps an input field, types the text into its dialog and applies it. */
    protected static void type(View input, String text) {
        input.performClick();
        ((InputTextView) input).inputView.setText(text);
        latestDialog().findViewById(R.id.bordered_button).performClick();
    }
}
