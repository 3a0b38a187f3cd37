package ru.melsatix.android.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.my.target.ads.MyTargetView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.view.content.ads.AdCrossView;
import ru.melsatix.android.view.content.ads.AdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banners and cross-ad blocks of an /ads answer placed at their rows of the ads desk, each banner run
 * through BannerUtils/AdBanner and the ad SDK stand-ins to its outcome (no SDK ever has an ad here).
 */
public class BannersAndCrossAdsTest extends AppTestBase {

    /** The rows of a leaf rubric's ads desk, opened as the subrubrics list opens it, once all are laid out. */
    private static List<View> deskRows(long rubric) {
        Context app = App.getContext();
        ArrayList<AdsFilter> filters = new ArrayList<>();
        filters.add(new AdsFilter("rubric", String.valueOf(rubric), "", "number", app.getString(R.string.rubric_text)));
        filters.add(new AdsFilter("type", app.getString(R.string.alltype_url_value), app.getString(R.string.all_text),
                "three-button", app.getString(R.string.type_text)));
        Intent intent = new Intent(app, AdsDeskActivity.class)
                .putParcelableArrayListExtra(app.getString(R.string.filters_extra_name), filters);
        ListView list = Robolectric.buildActivity(AdsDeskActivity.class, intent).setup().get().findViewById(R.id.adsList);
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    @Test
    public void htmlBannerShowsItsBlockAndCrossAdRowOpensTheAd() {
        List<View> rows = deskRows(1201);
        assertEquals(3, rows.size());
        String html = shadowOf((WebView) rows.get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"http://localhost/zoo\">Корма для кошек</a>"));
        assertTrue(rows.get(1) instanceof AdView);

        ViewGroup crossAds = rows.get(2).findViewById(R.id.layout_cross_group);
        assertTrue(rows.get(2) instanceof AdCrossView);
        View lada = crossAds.getChildAt(1);
        assertTrue(textOf(lada).contains("Lada Vesta, 2019"));
        lada.performClick();
        Intent adPage = nextStarted();
        assertEquals(AdPageActivity.class.getName(), adPage.getComponent().getClassName());
        assertEquals("91002", adPage.getStringExtra(App.getContext().getString(R.string.id_extra_name)));
    }

    @Test
    public void sdkBannersEndInNoAd() {
        // Yandex: BannerAdView -> BannerController -> BannerEventDispatcher -> BannerUtils' listener hides the row
        List<View> rows = deskRows(902);
        BannerAdView yandex = (BannerAdView) rows.get(0);
        waitUntil(() -> yandex.getVisibility() == View.INVISIBLE);
        assertTrue(ShadowLog.getLogsForTag("YandexMobileAds").stream().anyMatch(l -> l.msg.contains("No fill")));
        assertTrue(rows.get(1) instanceof AdView);
        assertEquals(0, ((MyTargetView) rows.get(2)).getChildCount());

        // myTarget natives: the custom layout is built only for a loaded ad, the chat one never
        rows = deskRows(702);
        assertEquals(0, ((LinearLayout) rows.get(0)).getChildCount());
        assertTrue(rows.get(1) instanceof AdView);
        assertEquals(0, ((LinearLayout) rows.get(2)).getChildCount());
    }
}
