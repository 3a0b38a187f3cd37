/*
 * Walks the rubric screens. The side menu opens the top rubrics grid, whose tiles lead to
 * subrubric lists with ad counts and then to the ads desk with rubric filters. The web widget's
 * JavaScript bridge opens the ads list of a rubric. The picker started from the search screen
 * returns a rubric and goes one level deeper while the chosen rubric has subrubrics.
 * topRubricsGridFromMenu and pickFirstRow are the shared steps; both wait for asynchronous loads
 * before reading views.
 */
package ru.melsatix.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.controller.web.TopRubricsWebInterface;
import ru.melsatix.android.controller.web.WebViewManager;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The top rubrics grid from the side menu, the subrubric drill-down with counts, the rubric picker. */
public class RubricsTest extends AppTestBase {

    /**
     * The grid holds the web widget at index 0 (read as a WebView in the widget test), followed by
     * tile rows. Waiting for more than one child therefore waits for the rows.
     */
    private static ViewGroup topRubricsGridFromMenu() throws Exception {
        FirstNotTabletActivity home = Robolectric.buildActivity(FirstNotTabletActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.main_menu_items);
        waitUntil(() -> menu.getChildCount() > 0);
        tap(menu.getChildAt(0)); // Объявления
        TopRubricsActivity top = open(nextStarted());
        assertEquals("Объявления", title(top));
        ViewGroup grid = top.findViewById(R.id.toprubrics_webview_layout);
        waitUntil(() -> grid.getChildCount() > 1);
        return grid;
    }

    @Test
    public void menuOpensTopRubricsWhoseTileDrillsDownToTheAdsOfALeaf() throws Exception {
        ViewGroup grid = topRubricsGridFromMenu();
        // The assertions assume exactly two tile rows after the widget: count − 2 is the first row
        // and count − 1 the last.
        ViewGroup firstRow = (ViewGroup) grid.getChildAt(grid.getChildCount() - 2);
        assertEquals("2 columns on a portrait phone", 2, firstRow.getChildCount());
        TextView auto = (TextView) ((ViewGroup) firstRow.getChildAt(0)).getChildAt(0);
        assertEquals("Авто", auto.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, in left, top, right, bottom order.
        assertEquals("the bundled icon named like the image file", R.drawable.top_rubric_auto,
                shadowOf(auto.getCompoundDrawables()[1]).getCreatedFromResId());

        ((ViewGroup) grid.getChildAt(grid.getChildCount() - 1)).getChildAt(0).performClick(); // Работа
        SubrubricsListActivity sub = open(nextStarted());
        ListView list = sub.findViewById(R.id.subrubrics_list);
        waitUntil(() -> list.getChildCount() > 0);
        // Spaces and non-breaking spaces (U+00A0) are collapsed so the name and its count compare
        // as "Вакансии 1"; a subrubric with no ads gets no row at all.
        assertEquals("Резюме has no ads: hidden", "Вакансии 1", textOf(list).replaceAll("[\\s\u00A0]+", " ").trim());

        // A leaf row starts AdsDeskActivity, passing the chosen rubric and ad type in the
        // "filters" extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent desk = nextStarted();
        assertEquals(AdsDeskActivity.class.getName(), desk.getComponent().getClassName());
        ArrayList<AdsFilter> filters = desk.getParcelableArrayListExtra("filters");
        assertEquals("1001", AdsFilter.getFilterFromListByName(filters, "rubric").getChosenValue());
        assertEquals("все", AdsFilter.getFilterFromListByName(filters, "type").getChosenValue());
    }

    @Test
    public void widgetQueryOpensTheListOfItsRubric() throws Exception {
        WebViewManager.getInstance().loadTopRubricWidget(); // App's preload, this time against the stand-in
        ViewGroup grid = topRubricsGridFromMenu();
        ShadowWebView widget = shadowOf((WebView) grid.getChildAt(0));
        // The widget's HTML, loaded with loadDataWithBaseURL, calls Android.showToast('…'); the
        // group captures the argument up to the next quote.
        Matcher call = Pattern.compile("Android\\.showToast\\('([^']*)'\\)").matcher(widget.getLastLoadDataWithBaseURL().data);
        assertTrue(call.find()); // the first link: Авто
        ((TopRubricsWebInterface) widget.getJavascriptInterface("Android")).showToast(call.group(1).replace("&amp;", "&"));

        AdsDeskActivity desk = open(nextStarted());
        TextView count = desk.findViewById(R.id.ads_desk_ads_count);
        waitUntil(() -> count.getVisibility() == View.VISIBLE);
        // Six ads are expected for the first widget link.
        assertEquals("Найдено объявлений: 6", count.getText().toString());
    }

    @Test
    public void pickerReturnsTheChosenRubricGoingDeeperWhileItHasSubrubrics() throws Exception {
        AdsFiltersActivity search = Robolectric.buildActivity(AdsFiltersActivity.class).setup().get();
        search.findViewById(R.id.rubric_path).performClick();
        // The rubric_path click starts the picker for a result, which is read from the shadow
        // rather than started for real.
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        Intent chosen = pickFirstRow(pick); // Авто, which has subrubrics
        assertEquals(7L, (long) ((Rubric) chosen.getParcelableExtra("rubric")).id);
        // Feeding back a rubric that has subrubrics makes the search screen start a second picker
        // for its children.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, chosen);

        Intent deeper = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(SubrubricsListActivity.class.getName(), deeper.getComponent().getClassName());
        Intent leaf = pickFirstRow(deeper); // Легковые автомобили
        // The deeper picker carries the parent rubric (7) in its intent.
        assertEquals(7L, (long) ((Rubric) leaf.getParcelableExtra("parentRubric")).id);
        shadowOf(search).receiveResult(deeper, Activity.RESULT_OK, leaf);
        // The leaf (701) ends up in the search screen's own intent under "rubric".
        assertEquals(701L, (long) ((Rubric) search.getIntent().getParcelableExtra("rubric")).id);
    }

    /**
     * Runs one picker on the given intent, clicks its first row and returns the result intent; the
     * caller must hand it back with receiveResult. The (?s) flag lets . cross line breaks, so a
     * digit on any line fails the no-counts check.
     */
    private static Intent pickFirstRow(Intent pick) {
        SubrubricsListActivity picker = Robolectric.buildActivity(SubrubricsListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.subrubrics_list);
        waitUntil(() -> list.getChildCount() > 0);
        assertFalse("no counts in the picker", textOf(list).matches("(?s).*\\d.*"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }
}
