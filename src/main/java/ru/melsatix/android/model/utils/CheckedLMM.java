/*
 * Wraps the standard link click handling so that any failure, such as a tapped link no installed
 * app can open, shows a toast instead of crashing; one shared instance is handed out.
 */
package ru.melsatix.android.model.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import ru.melsatix.android.controller.App;

//
// Проверенный обработчик ссылок: если подходящего приложения нет, показывает сообщение
//
public class CheckedLMM extends LinkMovementMethod
{
    private static CheckedLMM instance_ = new CheckedLMM();

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        try {
            return super.onTouchEvent(widget, buffer, event);
        }
        catch (Exception e){
            Toast.makeText(App.getContext(), "Подходящее приложение не установлено.", Toast.LENGTH_LONG).show();
            // True marks the touch as handled once the message is shown.
            return true;
        }
    }

    public static CheckedLMM getInstance()
    {
        return instance_;
    }
}
