/*
 * Tests the logged-in user's ad list. Ads created on the server appear across its pages, and the
 * group spinner restarts the screen for another group, which shows that group's empty text.
 * Without a session the screen starts the login, and a cancelled login finishes it.
 */
package ru.melsatix.android.controller.create;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.show.UserAdsActivity;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.server.RequestsToServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My ads, in pages and by group, with the empty group's text; logged out → login. */
public class UserAdsTest extends AdFormTestBase {

    @Test
    public void myAdsComeInPagesAndByGroup() {
        login();
        for (String title : new String[]{"Кот", "Кошка", "Котёнок"}) // with the 2 seed ads: 5, on 2 pages of 4
            assertEquals(100, RequestsToServer.createOrEditAd("&rubric=1201&text=Free&email=user@example.com"
                    + RequestsToServer.encodeParameter("type", "предложение") + RequestsToServer.encodeParameter("title", title)).code);
        Activity mine = fromMenu(4, UserAdsActivity.class).get();
        assertEquals("Мои объявления", title(mine));
        ListView list = mine.findViewById(R.id.adsList);
        Set<String> shown = new HashSet<>();
        waitUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof Ad) shown.add(((Ad) list.getAdapter().getItem(i)).firstId);
            return shown.size() == 5; // page 2 comes as the short list scrolls
        });
        assertTrue(shown.containsAll(Set.of("91001", "91007")));

        Spinner groups = mine.findViewById(R.id.ads_group);
        assertEquals("Активные", textOf(groups.getSelectedView()).trim());
        // Choosing the second group starts the screen again with that group's type and finishes
        // this one; idling the looper lets the selection callback run.
        groups.setSelection(1);
        ShadowLooper.idleMainLooper();
        Intent off = nextStarted(); // the screen starts anew with the group's type
        assertTrue(mine.isFinishing());
        Activity taken = Robolectric.buildActivity(UserAdsActivity.class, off).setup().get();
        waitUntil(() -> textOf(taken.findViewById(R.id.content)).contains("Нет объявлений в группе «Снятые с публикации»"));
    }

    @Test
    public void loggedOutGoesToLoginAndCancelCloses() {
        Activity mine = fromMenu(4, UserAdsActivity.class).get();
        IntentForResult login = nextForResult(mine);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(mine).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mine.isFinishing());
    }
}
