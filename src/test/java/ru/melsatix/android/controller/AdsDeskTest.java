/*
 * Tests the ads desk screen against the local API server that AppTestBase starts. deskOfCars
 * reaches the desk the way a user does, through a subrubrics list, and shownAds polls the list
 * adapter until enough Ad items have loaded. The tests cover the count label, premium-first
 * ordering, loading the second page as the list scrolls, taps on phone and tablet layouts, site
 * links routed to the desk, the empty-result toast, the short-URL parser and paging of the raw
 * request.
 */
package ru.melsatix.android.controller;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.model.utils.server.ShortUrlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ads desk of a rubric (paged, premium first, endless scroll, empty result) and deep links to it. */
public class AdsDeskTest extends AppTestBase {

    /** The desk that a leaf row of the Авто subrubrics opens (row 0: Легковые автомобили, 5 ads, 4 a page). */
    private static AdsDeskActivity deskOfCars() throws Exception {
        // The list must be an ArrayList to travel as a parcelable array-list extra; parentRubric 7
        // selects which subrubrics the screen lists.
        ArrayList<AdsFilter> tile = new ArrayList<>(List.of(new AdsFilter("parentRubric", "7")));
        SubrubricsListActivity sub = Robolectric.buildActivity(SubrubricsListActivity.class,
                new Intent(App.getContext(), SubrubricsListActivity.class).putParcelableArrayListExtra("filters", tile)).setup().get();
        ListView rubrics = sub.findViewById(R.id.subrubrics_list);
        // Rows come from the server asynchronously, so getChildAt(0) is null until the first row
        // is laid out.
        waitUntil(() -> rubrics.getChildCount() > 0);
        // Clicking a leaf row makes the subrubrics screen start the desk; nextStarted picks up
        // that intent and open builds the activity it names.
        rubrics.performItemClick(rubrics.getChildAt(0), 0, 0);
        return open(nextStarted());
    }

    /** The ads among the list's rows (no header, footer or banner), once there are that many. */
    private static List<Ad> shownAds(ListView list, int count) {
        List<Ad> ads = new ArrayList<>();
        // The list is rebuilt on each poll because the adapter can be absent at first and grows as
        // pages are appended; the null check covers the time before the desk sets one.
        waitUntil(() -> {
            ads.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof Ad) ads.add((Ad) list.getAdapter().getItem(i));
            return ads.size() >= count;
        });
        return ads;
    }

    @Test
    public void rubricListShowsCountPremiumFirstScrollsOnAndOpensTheTappedAd() throws Exception {
        AdsDeskActivity desk = deskOfCars();
        ListView list = desk.findViewById(R.id.adsList);
        List<Ad> ads = shownAds(list, 6); // premium + page 1 (4) + page 2 (1), loaded as the short list scrolls
        // The label shows the server's total of 5 while six Ad rows are listed, so the premium
        // entry is not added to the count.
        assertEquals("Найдено объявлений: 5", ((TextView) desk.findViewById(R.id.ads_desk_ads_count)).getText().toString());
        assertTrue(textOf(desk.findViewById(R.id.actionbar)).contains("Легковые автомобили"));
        // Index 0 holds 91003 although 91001 comes first on page 1, which shows that the premium
        // ad is placed ahead of the page.
        assertEquals("premium first", "91003", ads.get(0).firstId);
        assertEquals("91001", ads.get(1).firstId);
        // One premium plus four from page 1 puts the single page-2 ad at index 5.
        assertEquals("page 2", "91005", ads.get(5).firstId);

        // tap needs an attached child view, not just an adapter item; getChildAt(2) exists only
        // once three rows are laid out.
        waitUntil(() -> list.getChildCount() > 2);
        tap(list.getChildAt(2)); // header, premium, 91001
        // On a phone the tapped row starts AdPageActivity, carrying the ad id in the extra named
        // by id_extra_name.
        Intent page = nextStarted();
        assertEquals(AdPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("91001", page.getStringExtra(App.getContext().getString(R.string.id_extra_name)));
    }

    /**
     * The xlarge-land qualifier selects the two-pane layout, where ads open in content_right
     * instead of in a new activity.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheTappedRowOpensItsAdInTheRightPane() throws Exception {
        AdsDeskActivity desk = deskOfCars();
        ListView list = desk.findViewById(R.id.adsList);
        shownAds(list, 6);
        waitUntil(() -> textOf(desk.findViewById(R.id.content_right)).contains("BMW X5")); // the first row opens itself
        // Four attached children are needed before getChildAt(3) can be tapped.
        waitUntil(() -> list.getChildCount() > 3);
        tap(list.getChildAt(3)); // header, premium, 91001, 91002
        // The pane's text switches from the first ad's (BMW X5) to the tapped ad's.
        waitUntil(() -> textOf(desk.findViewById(R.id.content_right)).contains("Lada Vesta"));
        // null here means the tap started no activity at all.
        assertNull("no ad page on a tablet", shadowOf(desk.getApplication()).getNextStartedActivity());
    }

    @Test
    public void siteLinkOpensTheListWithItsFiltersFilledIn() throws Exception {
        // Short link form: the key-value pairs rubric 701 and priceTo 1000000 follow "--" in the
        // path. BROWSABLE matches how a browser sends such a link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/ads--rubric-701-priceTo-1000000"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's intent filter routes
        // these links to the desk, separately from building it.
        String handler = App.getContext().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(AdsDeskActivity.class.getName(), handler);
        AdsDeskActivity desk = Robolectric.buildActivity(AdsDeskActivity.class, view).setup().get();
        ListView list = desk.findViewById(R.id.adsList);
        // Three ads in rubric 701 cost at most 1000000; waiting for them also waits for the desk
        // to parse the link.
        shownAds(list, 3);
        assertEquals("Найдено объявлений: 3", ((TextView) desk.findViewById(R.id.ads_desk_ads_count)).getText().toString());
        // The desk writes the filters it parsed from the URL back into its own intent, and priceTo
        // becomes the toValue of the filter named price.
        ArrayList<AdsFilter> filters = desk.getIntent().getParcelableArrayListExtra("filters");
        assertEquals("the price filter filled in", "1000000", AdsFilter.getFilterFromListByName(filters, "price").toValue);
    }

    @Test
    public void listWithoutAdsSaysSoAndCloses() throws Exception {
        // Query-string form of a link; a minimum price of 90000000 leaves no ads in rubric 701.
        AdsDeskActivity desk = Robolectric.buildActivity(AdsDeskActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/ads?rubric=701&priceFrom=90000000"))).setup().get();
        // With an empty result the desk finishes itself, so the test waits for isFinishing rather
        // than for rows.
        waitUntil(desk::isFinishing);
        assertEquals("Объявлений не найдено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortUrlPartsAndAbbreviatedKeysBecomeParameters() {
        // Path pairs after "--" use short keys: r is read as rub and sr as rubrics, and query
        // holds a percent-encoded Cyrillic word.
        ShortUrlParser.ParsedURL url = ShortUrlParser.parse(Uri.parse("https://news.example/ads--r-5-sr-7/?query=%D0%BA%D0%BE%D1%82&type=a&type=b"));
        assertEquals("/ads", url.path);
        assertEquals(List.of("5", "7", "кот"), List.of(url.getOneParamByName("rub"), url.getOneParamByName("rubrics"), url.getOneParamByName("query")));
        // A repeated query key keeps all its values in order.
        assertEquals(List.of("a", "b"), url.getParamsByName("type"));
        // %2B must decode to a plus sign, not a space.
        assertEquals("C++", ShortUrlParser.parse(Uri.parse("https://news.example/ads?query=C%2B%2B")).getOneParamByName("query"));
    }

    @Test
    public void requestCodePagesTheAdsOfARubric() {
        // Calls the request code directly, without an activity; the list is mutable so the page
        // filter at index 1 can be swapped in place.
        List<AdsFilter> filters = new ArrayList<>(List.of(new AdsFilter("rubric", "701"), new AdsFilter("page", "1")));
        ServerResponse first = RequestsToServer.loadAdsFromServer(filters);
        assertEquals(4, first.data.optJSONArray("ads").length());
        // Five ads at four per page gives two pages: ceil(5 / 4) = 2.
        assertEquals(2, first.data.optInt("pageCount"));
        assertEquals(5, first.data.optInt("adsCount"));
        filters.set(1, new AdsFilter("page", "2"));
        ServerResponse second = RequestsToServer.loadAdsFromServer(filters);
        assertEquals(1, second.data.optJSONArray("ads").length());
        assertEquals("91005", second.data.optJSONArray("ads").optJSONObject(0).optString("firstId"));
        // Only the first page's answer carries premiumAds.
        assertFalse(second.data.has("premiumAds"));
    }
}
