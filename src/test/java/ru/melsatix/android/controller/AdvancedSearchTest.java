/*
 * Tests the advanced search form against the local API server. Static helpers open the form from
 * the phone's side menu or as a desk's search icon would. They wait for the search button to show
 * an expected count and drive fields, found by their view tags, through the dialogs those fields
 * open. pick runs the rubric picker as a separate activity and hands its result back to the form's
 * controller by hand. Each test then feeds the started intent into AdsDeskActivity to check that
 * the filters, the rubric and the saved history entries arrive there.
 */
package ru.melsatix.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.view.forms.ads.filter.ads.CheckboxView;
import ru.melsatix.android.view.forms.ads.filter.ads.InputDateView;
import ru.melsatix.android.view.forms.ads.filter.ads.InputNumberView;
import ru.melsatix.android.view.forms.ads.filter.ads.MultiSelectView;
import ru.melsatix.android.view.forms.ads.filter.ads.SelectView;
import ru.melsatix.android.view.forms.ads.filter.ads.ThreeButtonsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advanced search form, its live count, the rubric picker, the submit to the desk and the local history. */
public class AdvancedSearchTest extends AppTestBase {

    /** Taps an item of the side menu on the phone's home screen; the intent it sends to open that screen. */
    static Intent fromMenu(int item, Class<? extends Activity> screen) {
        // Building the home screen can itself start activities, which is why the loop below
        // discards started intents until one names the wanted screen.
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.main_menu_items);
        // The row view comes straight from the adapter; tap sends it touch events because menu
        // rows click from their touch listener.
        tap(menu.getAdapter().getView(item, null, menu));
        // nextStarted waits up to 30 s for each intent, so if the screen is never started the loop
        // ends in a timeout assertion.
        Intent next;
        while (!(next = nextStarted()).getComponent().getClassName().equals(screen.getName())) ; // skip what the home screen opens itself
        return next;
    }

    static ActivityController<AdsFiltersActivity> openSearch(Intent intent) {
        // setup runs create, start and resume; the controller is returned so a test can pause,
        // stop and restart the form around the picker.
        return Robolectric.buildActivity(AdsFiltersActivity.class, intent).setup();
    }

    static Intent menuSearch() {
        // Row 1 of the side menu is the search entry.
        return fromMenu(1, AdsFiltersActivity.class);
    }

    /** What the search icon of an ads desk for this rubric sends. */
    static Intent deskSearch(long id, String name) {
        // The cast to Parcelable makes putExtra take the Parcelable overload for the Rubric.
        return new Intent(App.getContext(), AdsFiltersActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("rubric", (Parcelable) new Rubric(name, id, false, null, -1, ""));
    }

    static TextView countButton(Activity a, String count) {
        TextView search = a.findViewById(R.id.searchbar_search);
        // The button text carries the live count for the current filters, or the no-ads message,
        // so waiting on it also waits for the count request to return.
        waitUntil(() -> search.getText().toString().contains(count));
        return search;
    }

    static View field(Activity a, String name) {
        // Each field view is tagged with its filter name, so a search of the whole decor view
        // finds it.
        return a.getWindow().getDecorView().findViewWithTag(name);
    }

    static void choose(Activity a, String name, String value) {
        // Clicking a select field opens a dialog; the latest dialog is that one, and its list
        // holds the values.
        field(a, name).performClick();
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items_list_in_dialog), value);
    }

    static void range(Activity a, String name, String from) {
        // A range field opens a dialog with from and to inputs; only from is set before applying.
        field(a, name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filter_from_edit_text)).setText(from);
        d.findViewById(R.id.filter_apply_button).performClick();
    }

    /** Runs the rubric picker that the form started and hands its choice back. */
    static void pick(ActivityController<AdsFiltersActivity> c, String rubric) {
        // The form started the picker for a result; Robolectric records the intent instead of
        // running it, so the test builds the picker from it.
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        SubrubricsListActivity p = Robolectric.buildActivity(SubrubricsListActivity.class, picker).setup().get();
        ListView list = p.findViewById(R.id.subrubrics_list);
        // The picker's adapter appears only after its rubric list has loaded.
        waitUntil(() -> list.getAdapter() != null);
        clickRow(list, rubric);
        // Delivers the picker's result code and intent to the form. Choosing a rubric that has
        // subrubrics makes the form start the picker again, so pick is called once per level.
        shadowOf(c.get()).receiveResult(picker, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    @Test
    public void pickedRubricFormCountsAndSubmitOpensDeskWithTheFilters() {
        ActivityController<AdsFiltersActivity> c = openSearch(menuSearch());
        AdsFiltersActivity a = c.get();
        assertEquals("Поиск", title(a));
        countButton(a, "(12)");

        a.findViewById(R.id.rubric_path).performClick();
        // The form is paused and stopped, as it is while the picker is in front, and it is
        // restarted after both results.
        c.pause().stop();
        pick(c, "Авто");
        pick(c, "Легковые");
        c.restart().resume();
        countButton(a, "(5)");
        // The rubric field shows the full name of the leaf picked last.
        assertEquals("Легковые автомобили", ((TextView) a.findViewById(R.id.rubric_path).findViewById(R.id.filter_field_value)).getText().toString());

        View model = field(a, "model");
        // The model field stays hidden until a brand is chosen.
        assertEquals(View.GONE, model.getVisibility());
        choose(a, "brand", "Toyota");
        countButton(a, "(2)");
        // its values come from /get-limit-values for the chosen brand
        waitUntil(() -> model.getVisibility() == View.VISIBLE && ((SelectView) model).filter.validValues.containsKey("Camry"));
        // clickRow fails if the Camry row is missing, hence the wait above for the field's valid
        // values.
        choose(a, "model", "Camry");
        countButton(a, "(1)");

        range(a, "price", "2000000");
        // A price from 2000000 matches nothing, so the button shows the no-ads message instead of
        // a count.
        TextView search = countButton(a, App.getContext().getString(R.string.msg_not_ads_by_filters));
        assertFalse(search.isEnabled());
        // Applying the range again replaces the from value, and the count returns to (1).
        range(a, "price", "500000");
        countButton(a, "(1)");
        // Ticking the photo box adds photo=on to the sent filters; no count change is awaited.
        field(a, "photo").performClick();
        search.performClick();

        // Submitting starts the desk with the filters in the extra named filters_extra_name.
        Intent desk = nextStarted();
        assertEquals(AdsDeskActivity.class.getName(), desk.getComponent().getClassName());
        ArrayList<AdsFilter> sent = desk.getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name));
        assertEquals("Camry", AdsFilter.getFilterFromListByName(sent, "model").getChosenValue());
        assertEquals("on", AdsFilter.getFilterFromListByName(sent, "photo").getChosenValue());
        // the desk reads the filters and the rubric that the form put in its intent
        AdsDeskActivity d = Robolectric.buildActivity(AdsDeskActivity.class, desk).setup().get();
        // Waits for both the count and the mileage text of the single matching ad.
        waitUntil(() -> textOf(d.getWindow().getDecorView()).contains("Найдено объявлений: 1") && textOf(d.getWindow().getDecorView()).contains("пробег 98 000 км"));
        assertTrue(textOf(d.getWindow().getDecorView()).contains("Легковые автомобили"));
    }

    @Test
    public void formShowsEachKindOfFieldAndSendsTheirValues() {
        // Opened for rubric 901 as a desk's search icon would open it, so the form loads that
        // rubric's fields without the picker.
        AdsFiltersActivity a = openSearch(deskSearch(901, "Квартиры")).get();
        countButton(a, "(3)");
        // Each tag maps to the view class of its field kind; these five cover the kinds checked
        // here.
        assertTrue(field(a, "rooms") instanceof MultiSelectView);
        assertTrue(field(a, "area") instanceof InputNumberView);
        assertTrue(field(a, "built") instanceof InputDateView);
        assertTrue(field(a, "photo") instanceof CheckboxView);
        assertTrue(field(a, "type") instanceof ThreeButtonsView);

        // Rooms is a multi-select: both rows are ticked in the same dialog before it is closed.
        field(a, "rooms").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        clickRow((ListView) d.findViewById(R.id.items_list_in_dialog), "1");
        clickRow((ListView) d.findViewById(R.id.items_list_in_dialog), "2");
        // After the skip button closes the dialog, the count drops from (3) to (2).
        d.findViewById(R.id.select_field_skip_btn).performClick();
        countButton(a, "(2)");
        // A built-from year of 2000 leaves one match.
        range(a, "built", "2000");
        countButton(a, "(1)");
        // the type buttons reload the form keeping the chosen values: no demand ad has 1-2 rooms
        field(a, "type").findViewWithTag("title2").performClick();
        countButton(a, App.getContext().getString(R.string.msg_not_ads_by_filters));
    }

    @Test
    public void historyListsTheLastFilterSetsAndReopensOne() throws Exception {
        // Before any search has been submitted, the history dialog shows its empty message.
        AdsFiltersActivity a = openSearch(menuSearch()).get();
        countButton(a, "(12)");
        a.findViewById(R.id.actionbar_item_history).performClick();
        waitUntil(() -> textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(App.getContext().getString(R.string.saved_filters_list_empty_msg)));

        // A search in rubric 1201 with a breed chosen is submitted to create one history entry.
        AdsFiltersActivity cats = openSearch(deskSearch(1201, "Кошки")).get();
        countButton(cats, "(1)");
        choose(cats, "breed", "Британская");
        countButton(cats, "(1)");
        cats.findViewById(R.id.searchbar_search).performClick();
        // Consumes the desk intent so that the later nextStarted returns the one started from the
        // history.
        nextStarted();
        // The entry is saved in the background; countOf throws a checked SQLException, hence the
        // wrapping.
        waitUntil(() -> {
            try {
                return App.getSavedFiltersDao().countOf() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // A fresh form from the side menu starts at all ads, (12), and reads the saved entry when
        // its history is opened.
        AdsFiltersActivity again = openSearch(menuSearch()).get();
        countButton(again, "(12)");
        again.findViewById(R.id.actionbar_item_history).performClick();
        // With one entry saved, the dialog shows its title instead of the empty message.
        waitUntil(() -> textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(App.getContext().getString(R.string.saved_filters_dialog_title)));
        // The entry's row text includes the chosen breed value, which identifies it.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Британская");
        // Choosing an entry starts the desk directly with the saved filters.
        Intent desk = nextStarted();
        AdsDeskActivity d = Robolectric.buildActivity(AdsDeskActivity.class, desk).setup().get();
        // One ad matches the saved breed, and its title text confirms it is the one shown.
        waitUntil(() -> textOf(d.getWindow().getDecorView()).contains("Найдено объявлений: 1") && textOf(d.getWindow().getDecorView()).contains("Котята 2 месяца"));
        // the entry brings back its rubric too: the desk is titled with it
        assertTrue(textOf(d.getWindow().getDecorView()).startsWith("Кошки\n"));
    }
}
