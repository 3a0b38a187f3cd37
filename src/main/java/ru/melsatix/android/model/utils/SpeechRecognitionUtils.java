/*
 * Starts voice recognition from a caller activity. When no activity handles
 * ACTION_RECOGNIZE_SPEECH, it shows a dialog instead, offering to open the market page of the
 * voice search app. The recognition result returns to the caller's onActivityResult under
 * MainActivity.REQUEST_CODE_VOICE_RECOGNITION. Failures while building the dialog or opening the
 * market are reported and shown as a long toast, not thrown.
 */
package ru.melsatix.android.model.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.Report;

/**
 * Запускает системный сервис распознавания Google-голоса.
 **/
public final class SpeechRecognitionUtils {

    //Методы

    private SpeechRecognitionUtils() {
    }

    public static void run(final Activity caller) {
        // Проверяем, есть ли на устройстве сервис распознавания голоса
        // Если да, запускаем
        if (IntentUtils.isIntentAvailable(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH))) {
            startRecognitionActivity(caller);
        } else {
            installGoogleVoiceSearch(caller);
        }
    }

    private static void startRecognitionActivity(final Activity caller) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The prompt text is read from the application context's resources, not the caller's.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                App.getContext().getString(R.string.speech_recognizer_prompt));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // The WEB_SEARCH language model with EXTRA_MAX_RESULTS 1 asks the recognizer for at most
        // one candidate phrase.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // Код запроса для распознавания речи
        caller.startActivityForResult(intent, MainActivity.REQUEST_CODE_VOICE_RECOGNITION);
    }

    // Если Голосовой поиск не установлен то для установки мы открываем окно, где предлагаем
    // пользователю установить Голосовой Поиск
    private static void installGoogleVoiceSearch(final Activity caller) {
        try {
            // The builder is created on the caller, so caller must be an activity whose window can
            // still show a dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(caller);
            builder.setTitle(R.string.warning_dialog_title)
                    .setMessage(R.string.msg_google_speech_recognizer_not_install)
                    .setPositiveButton(R.string.text_install,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //вот здесь мы открываем страницу приложения в маркете
                                    try {
                                        // showAppInMarket already turns a missing market app into
                                        // a toast; this catch covers anything else it throws, such
                                        // as the exception for an empty ID.
                                        IntentUtils.showAppInMarket(IntentUtils.
                                                GOOGLE_SEARCH_RECOGNIZER_APP_ID);
                                    } catch (Throwable e) {
                                        Report.sendExceptionReport(e);
                                        Toast.makeText(App.getContext(),
                                                R.string.error_market_connect, Toast.LENGTH_LONG).
                                                show();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel_button_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    // Cancel only dismisses the dialog; no further action is
                                    // taken.
                                    dialog.cancel();
                                }
                            });
            AlertDialog purchaseFreeDialog = builder.create();
            purchaseFreeDialog.show();
        } catch (Throwable e) {
            // Covers failures in building or showing the dialog.
            Report.sendExceptionReport(e);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
