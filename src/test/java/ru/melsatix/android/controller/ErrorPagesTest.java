/*
 * Checks which error page a screen shows in place of its content for each kind of failure. The
 * failures are an unreachable server port, no active network and a stored API version of "0" on
 * the top rubrics screen, plus a link to an ad the server does not know on the ad page.
 * errorPageOf is the shared lookup, by the fragment tag "error-fragment". topRubrics builds a
 * fresh activity each time, so each state change is seen on a new load. The tests change server
 * port, connectivity and preferences one after another, so the order of steps inside a test
 * matters.
 */
package ru.melsatix.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.rubricator.TopRubricsActivity;
import ru.melsatix.android.controller.fragments.error.APINotSupportedFragment;
import ru.melsatix.android.controller.fragments.error.AdPageNotFoundErrorFragment;
import ru.melsatix.android.controller.fragments.error.BaseErrorPage;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The error pages a screen shows in place of its content when the server fails it. */
public class ErrorPagesTest extends AppTestBase {

    /**
     * Takes TopRubricsActivity and AdPageActivity alike, so both are MainActivity types. It waits
     * for the view as well as the fragment, because a fragment can be attached before its view
     * exists and callers read getView() at once.
     */
    private static BaseErrorPage errorPageOf(MainActivity activity) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error-fragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("error-fragment").getView() != null);
        return (BaseErrorPage) activity.getSupportFragmentManager().findFragmentByTag("error-fragment");
    }

    private static TopRubricsActivity topRubrics() {
        return Robolectric.buildActivity(TopRubricsActivity.class).setup().get(); // as the side menu's "Ads" opens it
    }

    @Test
    public void serverDownNoNetworkOrOldApiEachHaveTheirPage() throws Exception {
        // With the network still up, an unreachable port gives the server page rather than the
        // connection page.
        pointAppAt(portWhereNothingListens());
        BaseErrorPage page = errorPageOf(topRubrics());
        assertTrue(page instanceof ServerNotFoundFragment);
        assertTrue(textOf(page.getView()).contains("Сервер не отвечает"));

        ConnectivityManager network = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection; the port is still dead here, and the
        // assertion shows the connection page takes precedence.
        shadowOf(network).setActiveNetworkInfo(null);
        assertTrue(errorPageOf(topRubrics()) instanceof ConnectionErrorFragment);

        // The API version check needs the server reachable again, so the port is restored before
        // "0" is stored.
        pointAppAt(server.port());
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.setting_api_version), "0").commit();
        page = errorPageOf(topRubrics());
        assertTrue(page instanceof APINotSupportedFragment);
        // The error page button on this page starts a market: URI.
        page.getView().findViewById(R.id.error_page_button).performClick();
        assertEquals("market", nextStarted().getData().getScheme());
    }

    @Test
    public void refreshOnTheErrorPageTriesAgain() throws Exception {
        pointAppAt(portWhereNothingListens());
        TopRubricsActivity top = topRubrics();
        BaseErrorPage page = errorPageOf(top);
        // The server answers before the click, so the retry can succeed.
        pointAppAt(server.port()); // the server is back
        page.getView().findViewById(R.id.error_page_button).performClick();
        // Refresh finishes the failing activity and starts a new one, which the test then opens
        // from the started intent.
        assertTrue(top.isFinishing());
        TopRubricsActivity again = open(nextStarted());
        ViewGroup grid = again.findViewById(R.id.toprubrics_webview_layout);
        // More than one child means the tiles have loaded under the first child.
        waitUntil(() -> grid.getChildCount() > 1);
        assertTrue(textOf(grid).contains("Авто"));
    }

    @Test
    public void linkToAnAdThatIsGoneShowsAdNotFound() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/ad-99999"));
        // The manifest's intent filter must route this http link to AdPageActivity; the server has
        // no ad-99999, so the not-found page is expected.
        assertEquals(AdPageActivity.class.getName(), App.getContext().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AdPageActivity adPage = launch(AdPageActivity.class, view);
        BaseErrorPage page = errorPageOf(adPage);
        assertTrue(page instanceof AdPageNotFoundErrorFragment);
        assertTrue(textOf(page.getView()).contains("Объявление снято или удалено."));
    }
}
