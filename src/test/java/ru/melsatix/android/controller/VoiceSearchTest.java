/*
 * Drives the voice button of the search form in two cases: with a speech recognizer activity
 * resolvable for the recognize-speech intent, and with none. In the first, the recognizer's reply
 * is fed back as an activity result. The test then follows the text into the search bar, the saved
 * shared filters and the filter list sent on search. In the second, the app shows a dialog whose
 * positive button opens the market page for the recognizer. The helpers imported from
 * AdvancedSearchTest open the form and check its count button.
 */
package ru.melsatix.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.model.utils.AdsFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.melsatix.android.controller.AdvancedSearchTest.countButton;
import static ru.melsatix.android.controller.AdvancedSearchTest.menuSearch;
import static ru.melsatix.android.controller.AdvancedSearchTest.openSearch;

/** The microphone of the search form asks the recognizer, whose text becomes the query. */
public class VoiceSearchTest extends AppTestBase {

    @Test
    public void recognizedSpeechBecomesTheQuery() {
        // Registers an activity for ACTION_RECOGNIZE_SPEECH with the shadow package manager, so
        // the form finds a recognizer installed; the second test skips this and gets the install
        // offer instead.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.google.android.voicesearch";
        recognizer.activityInfo.name = "RecognitionActivity";
        shadowOf(App.getContext().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        AdsFiltersActivity a = openSearch(menuSearch()).get();
        countButton(a, "(12)");

        a.findViewById(R.id.page_advanced_filters_voice_recognize).performClick();
        // The form starts the recognizer for a result; the shadow records that request so the test
        // can answer it as the recognizer would.
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("котята"));
        // The reply carries the heard phrases as a string list under EXTRA_RESULTS; one phrase is
        // given, and that phrase becomes the query.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

        assertEquals("котята", ((EditText) a.findViewById(R.id.searchbar_edit)).getText().toString());
        // The query is also kept in the "shared_filters" preferences under "query", not only shown
        // in the edit field.
        assertEquals("котята", App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).getString("query", null));
        a.findViewById(R.id.searchbar_search).performClick();
        // Pressing search starts the next screen with the filters as a parcelable list; the filter
        // named "query" in it holds the recognized text.
        ArrayList<AdsFilter> sent = nextStarted().getParcelableArrayListExtra("filters");
        assertEquals("котята", AdsFilter.getFilterFromListByName(sent, "query").getChosenValue());
    }

    @Test
    public void withoutRecognizerOffersToInstallOne() {
        AdsFiltersActivity a = openSearch(menuSearch()).get();
        countButton(a, "(12)");
        a.findViewById(R.id.page_advanced_filters_voice_recognize).performClick();

        // With no recognizer resolvable, tapping the microphone shows an alert instead of starting
        // an activity.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.getContext().getString(R.string.msg_google_speech_recognizer_not_install), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the market page for the same recognizer package registered in
        // the first test.
        assertEquals("market://details?id=com.google.android.voicesearch", nextStarted().getDataString());
    }
}
