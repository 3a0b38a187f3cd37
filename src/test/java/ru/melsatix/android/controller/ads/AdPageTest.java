/*
 * Checks the ad page when it is reached in three ways: from a row of a rubric's ad list, from a
 * site link while the server answers, and from a site link after the server has stopped. The first
 * test reads the page's whole text and several particular views. It then uses the footer's link
 * span and the other-ads button and inspects the intents they start. The second test depends on
 * its first showAd storing the ad, so the second launch can show that ad while the server is down.
 * The third test expects the not-found title for an unknown id.
 */
package ru.melsatix.android.controller.ads;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.AdsFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The ad page, opened from a row of the ads list. */
public class AdPageTest extends AdTestBase {

    @Test
    public void listRowOpensAdPageAndSavesIt() throws Exception {
        // openFromList opens the list of rubric 701, taps the row that contains the text and
        // returns the intent the tap started.
        Intent intent = openFromList("701", "Торг у капота");
        assertEquals(AdPageActivity.class.getName(), intent.getComponent().getClassName());
        AdPageActivity page = showAd(intent);
        String text = textOf(page.getWindow().getDecorView());
        // Prints the page text so that a failing contains check can be compared with what was
        // actually shown.
        System.out.println("Ad page shows:\n" + text);
        // In the combined text each shown text is followed by a newline, and the expected strings
        // include those breaks.
        assertTrue(text.contains("BMW X5, 2012\n"));
        assertTrue(text.contains("Марка:\nBMW\nМодель:\nX5\n"));
        assertTrue(text.contains("1 900 000 руб."));
        // the text comes without its style tags
        assertEquals("Дизель, полный привод, кожаный салон. Торг у капота.\n", textOf(page.findViewById(R.id.ad_page_text)));
        // The gallery layout holds three children, one image view for each photo.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.ad_page_gallery_layout)).getChildCount());
        assertEquals("Автосалон «Баварец»\nКонтакты\n", textOf(page.findViewById(R.id.ad_client_content)));
        // Opening the page stores the ad under its full id, 91003.
        assertNotNull(App.getAdsDao().queryBuilder().where().eq(Ad.COLUMN_NAME_FIRST_ID, "91003").queryForFirst());

        // footer: the ad on the site, and the other ads of its rubric
        TextView idInfo = page.findViewById(R.id.ad_page_id_info);
        assertTrue(idInfo.getText().toString().startsWith("Объявление № 1003."));
        // An app that handles the chooser action is installed so that the span's chooser intent
        // can be started, and the site intent travels inside it as EXTRA_INTENT.
        installApp("com.example.chooser", Intent.ACTION_CHOOSER, null, null);
        ((Spanned) idInfo.getText()).getSpans(0, idInfo.length(), ClickableSpan.class)[0].onClick(idInfo);
        Intent site = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link to the ad on the site is built on the port of the local test server.
        assertEquals("http://localhost:" + server.port() + "/ad-91003", site.getDataString());
        page.findViewById(R.id.ad_page_other_ads).performClick();
        Intent other = nextStarted();
        assertEquals(AdsDeskActivity.class.getName(), other.getComponent().getClassName());
        List<AdsFilter> filters = other.getParcelableArrayListExtra(string(R.string.filters_extra_name));
        // The first filter of the other-ads list holds rubric 701, the rubric the page was opened
        // from.
        assertEquals("701", filters.get(0).getChosenValue());
    }

    @Test
    public void savedAdIsShownWhenServerFails() {
        Intent intent = siteLink("91001");
        showAd(intent);
        // Stopping the server makes the second showAd depend on the ad that the first showAd
        // stored.
        server.stop();
        server = null; // the next test starts another
        AdPageActivity page = showAd(intent);
        // The stored ad's title is shown even though the server no longer answers.
        assertEquals("Toyota Camry, 2015\n", textOf(page.findViewById(R.id.ad_page_title)));
    }

    @Test
    public void unknownAdShowsNotFound() {
        // launch is used instead of showAd, which would wait for an ad title; this test waits only
        // for the not-found text.
        AdPageActivity page = launch(AdPageActivity.class, siteLink("99999"));
        String notFound = string(R.string.error_ad_page_not_found_title);
        waitUntil(() -> textOf(page.getWindow().getDecorView()).contains(notFound));
    }
}
