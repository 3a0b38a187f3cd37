package ru.melsatix.android.model.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.adapters.ValidValuesMapAdapter;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.view.tags.PreviewTextTag;

/** Набор служебных методов для работы с диалогами */
public final class DialogUtils {

    private static LinkedHashMap<String, String> subscribeValues = new LinkedHashMap<>();

    static {
        subscribeValues.put("Нет", "0");
        subscribeValues.put("Один раз в сутки", "1");
        subscribeValues.put("Один раз в неделю", "7");
    }

    private DialogUtils() {
        //empty
    }

    /**
     * Метод возвращает простой диалог с одной кнопкой "Закрыть"
     * @param activity активити приложения
     * @param dialogText текст диалога
     * @param titleText заголовок диалога
     * @return экземпляр диалога
     */
    public static AlertDialog getSimpleDialogWithTitle(Activity activity,  final String dialogText, String titleText) {
        if(activity == null || activity.isFinishing()) return null;
        return new AlertDialog.Builder(activity).
                setNeutralButton(App.getContext().getString(R.string.close_button_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setTitle(titleText).setMessage(Html.fromHtml(dialogText)).create();
    }

    /**
     * Метод генерирует диалог подтверждения действия с соответствующими кнопками и заголовком
     * @param activity активити приложения
     * @param yesClickListener экземпляр класса, исполняющего нажатие кнопки "Да"
     * @param titleText текст заголовка
     * @return экземпляр диалога
     */
    public static Dialog getConfirmActionDialog(Activity activity, BaseListener yesClickListener, final String titleText) {
        return getConfirmActionDialog(activity, yesClickListener, null, titleText, R.string.yes_button_text, R.string.no_button_text, null);
    }

    /**
     * Метод генерирует диалог подтверждения действия с заданными названиями кнопок, заголовками и слушателями
     * @param activity активити приложения
     * @param yesClickListener экземпляр класса, исполняющего нажатие кнопки "Да"
     * @param noClickListener экземпляр класса, исполняющего нажатие кнопки "Нет"
     * @param titleText текст заголовка
     * @param yesButtonTextId текст кнопки "Да"
     * @param noButtonTextId текст кнопки "Нет"
     * @param cancelListener слушатель закрытия диалога
     * @return экземпляр диалога
     */
    public static Dialog getConfirmActionDialog(
            Activity activity,
            final BaseListener yesClickListener,
            final BaseListener noClickListener,
            final String titleText,
            final int yesButtonTextId,
            final int noButtonTextId,
            final DialogInterface.OnCancelListener cancelListener) {
        if(activity == null || activity.isFinishing()) return null;
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle((StringUtils.isEmpty(titleText) ? App.getContext().getString(R.string.confirm_action_text) : titleText));
        ((TextView) dialog.findViewById(android.R.id.title)).setSingleLine(false);
        dialog.setContentView(R.layout.dialog_simple_template);
        dialog.setCancelable(false);
        TextView yesButton = (TextView) dialog.findViewById(R.id.send_form_and_cancel_send_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(yesClickListener != null) yesClickListener.execute(null);
                dialog.cancel();
            }
        });
        yesButton.setText(yesButtonTextId);
        TextView noButton = (TextView) dialog.findViewById(R.id.send_form_and_cancel_cancel_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(noClickListener != null) noClickListener.execute(null);
                dialog.cancel();
            }
        });
        noButton.setText(noButtonTextId);
        if(cancelListener != null) dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * Метод отображает полученные после отправки формы сообщения об ошибках
     * @param activity активити приложения
     * @param messages сообщения об ошибках
     */
    public static void showFormFillingErrorMessagesDialog(Activity activity, JSONArray messages) {
        try {
            Dialog messagesDialog = getMessagesDialog(activity, messages);
            if (messagesDialog != null) {
                messagesDialog.show();
            }
        } catch (Throwable e){
            Report.sendExceptionReport(e);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Метод генерирует диалог с переданными сообщениями
     * @param activity активити приложения
     * @param messages сообщения
     * @return экземпляр диалога с одним сообщением
     */
    public static Dialog getMessagesDialog(Activity activity, JSONArray messages) {
        if(messages == null || messages.length() == 0 || activity == null || activity.isFinishing()) return null;
        StringBuilder builder = new StringBuilder("");
        for(int i=0; i<messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            builder.append("<br>").append(item.optString("message")).append("<br>");
        }
        Dialog dialog;
        try {
            dialog = getSimpleDialogWithTitle(activity, builder.toString(), App.getContext().getString(R.string.warning_dialog_title));
        } catch (Throwable ignore) {
            Report.sendExceptionReport(ignore);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
            return null;
        }
        return dialog;
    }

    /**
     * Метод генерирует диалог информации об изменениях в последней версии приложения
     * @param activity активити приложения
     * @param showsByUser признак явного запроса со стороны пользователя отображения диалога
     * @return экземпляр диалога с информацией об изменениях
     */
    public static Dialog getStartupUpdateChangesDialog(Activity activity, boolean showsByUser) {
        if (activity == null || activity.isFinishing()) return null;

        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        final String thisVersionName = App.getThisVersionName(), lastChangesText = DialogUtils.getUpdateChangesDialogText();
        String ignoredVersions = sPrefs.getString(App.getContext().getString(R.string.setting_update_changes_versions_ignore), "");

        if ((showsByUser || sPrefs.getBoolean(App.getContext().getString(R.string.setting_show_changes_dialog_at_startup), true))
                && !StringUtils.isEmpty(lastChangesText)
                && !StringUtils.isEmpty(thisVersionName)
                && (!ignoredVersions.contains(thisVersionName) || showsByUser)) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
            LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.dialog_last_changes, null);
            ((TextView) layout.findViewById(R.id.dialog_last_changes_text)).setText(Html.fromHtml(lastChangesText, null, new PreviewTextTag()));
            layout.findViewById(R.id.send_form_and_cancel_send_button).setVisibility(View.GONE);
            TextView okButton = (TextView) layout.findViewById(R.id.send_form_and_cancel_cancel_button);
            okButton.setText(R.string.close_button_text);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setContentView(layout);
            dialog.setTitle(R.string.update_changes_dialog_title);
            return dialog;
        }
        return null;
    }

    /**
     * Метод возвращает текст для отображения в диалоге с информацией об изменениях в приложении
     * @return текст с информацией об изменениях
     */
    private static String getUpdateChangesDialogText() {
        InputStream inputStream = App.getContext().getResources().openRawResource(R.raw.update_changes);
        String line;
        StringBuilder text = new StringBuilder("");
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            Report.sendExceptionReport(e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    //empty
                }
            }
        }
        return text.toString();
    }

    /**
     * Метод генерирует диалоговое окно с просьбой оценить приложение
     * @param activity активити приложения
     * @return экземпляр класса диалога
     */
    public static Dialog getRattingPromptDialog(Activity activity) {
        if(activity == null || activity.isFinishing()) return null;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
        dialog.setTitle(App.getContext().getString(R.string.ratting_prompt_dialog_title));
        dialog.setContentView(R.layout.dialog_ratting_prompt);
        dialog.findViewById(R.id.prompt_dialog_agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                sPrefs.edit().putBoolean(App.getContext().getString(R.string.setting_show_ratting_prompt), false).commit();
                IntentUtils.showCameloidAppInMarket();
            }
        });
        dialog.findViewById(R.id.prompt_dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.prompt_dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                sPrefs.edit().putBoolean(App.getContext().getString(R.string.setting_show_ratting_prompt), false).commit();
            }
        });
        return dialog;
    }

    /**
     * Метод выводит диалог, оповещающий пользователя о выходе новой версии приложения
     * @param activity активити приложения
     */
    public static AlertDialog getHasUpdatesDialog(Activity activity) {
        if(activity == null || activity.isFinishing()) return null;
       return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_has_updates_title)
                .setMessage(R.string.dialog_has_updates_text)
                .setNegativeButton(R.string.remind_after_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.update_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentUtils.showCameloidAppInMarket();
                    }
                })
                .create();
    }

    /**
     * Метод для отображения диалога создания фильтров поиска
     * @param activity активити приложения
     * @param filterName наименование фильтров поиска
     * @param subscribed тип подписки на изменения и сигналы
     * @return экземпляр диалога создания фильтров
     */
    public static Dialog getSaveFilterDialog(Activity activity, String filterName, int subscribed) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.dialog_title_save_filters);
        dialog.setContentView(R.layout.dialog_create_saved_filters);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_save_filters_subscribe_type);
        spinner.setAdapter(new ValidValuesMapAdapter(subscribeValues));
        int i = 0;
        for(String key : subscribeValues.values()){
            if((subscribed + "").equals(key)) {
                spinner.setSelection(i);
                break;
            }
            i++;
        }
        ((EditText) dialog.findViewById(R.id.dialog_save_filters_name)).setText(filterName);
        dialog.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
        return dialog;
    }

    /**
     * Метод выводит диалог с вариантами по умолчанию и обработчиками для них на основании переданного набора
     * @param titleText Заголовок диалога
     * @param activity активити для которой выводится диалог
     * @param buttons набор вариантов
     */
    public static AlertDialog multiButtonDialog(String titleText, Activity activity,
                                                Map<String, DialogInterface.OnClickListener> buttons) {
        if (activity == null) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Map<Integer, DialogInterface.OnClickListener> listeners = new HashMap<>();
        CharSequence[] charSequences = new CharSequence[buttons.size()];
        int index = 0;
        for (Map.Entry<String, DialogInterface.OnClickListener> entry : buttons.entrySet()) {
            charSequences[index] = entry.getKey();
            listeners.put(index, entry.getValue());
            index++;
        }
        builder.setTitle(titleText).setItems(charSequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listeners.get(which).onClick(dialog, which);
            }
        });
        return builder.create();
    }

    /**
     * Метод для показа сообщений из рабочего потока.
     * @param activity активити, из которой вызвано сообщение
     * @param context контекст
     * @param messageResId ResId строки с текстом сообщения
     * @param length продолжительность показа сообщения
     */
    public static void showMessageOnUiThread(Activity activity, final Context context, final int messageResId, final int length){
        activity.runOnUiThread(() -> Toast.makeText(context, messageResId, length).show());
    }

    /**
     * Метод для показа сообщений из рабочего потока.
     * @param activity активити, из которой вызвано сообщение
     * @param context контекст
     * @param messageRes Строка с текстом сообщения
     * @param length продолжительность показа сообщения
     */
    public static void showMessageOnUiThread(Activity activity, final Context context, final String messageRes, final int length){
        activity.runOnUiThread(() -> Toast.makeText(context, messageRes, length).show());
    }

}
