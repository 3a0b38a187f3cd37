/*
 * Builds a text input for a form field whose look and input type come from the field's
 * contentTypes list. It shows the field name as a hint and the current value as text, and it
 * writes every edit back into field.value. It also restores the background it had at construction
 * on any text change or touch, and it calls the done listener when the keyboard's Done action
 * fires.
 */
package ru.melsatix.android.view.forms.simple;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.ViewShowHelper;

/**
 * Элемент формы, который предназначен для ввода пользователем данных.
 * Возможны следующие формы поля:
 * 1. Простая строка
 * 2. Поле для ввода пароля (с символами маски)
 * 3. Поле для ввода email (с заданием соответствующих типов вводимых символов)
 * 4. Неактивное поле (см. {@link #setEnabled(boolean)}
 */
public class SimpleFormInput extends EditText {

    public SimpleFormInput(final SimpleFormField field, final BaseListener doneClickListener) {
        super(App.getContext());
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, ViewShowHelper.IN_PADDING);
        setLayoutParams(lp);
        setHint(field.name);
        setTextColor(Color.BLACK);
        setTag(field.property);
        // Сохраняем исходный фон поля, чтобы восстанавливать его при вводе и касании
        final Drawable oldBackground = getBackground();
        // Set before the TextWatcher is added, so the initial text does not run the watcher.
        if (!StringUtils.isEmpty(field.value)) setText(field.value);
        // Types are applied in list order, and a later type can override an earlier input type.
        // For example, "password" then "e-mail" leaves an email keyboard with password masking
        // still set.
        for (String contentType : field.contentTypes) {
            if ("singleLine".equals(contentType)) {// Если поле в одну строчку
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                setSingleLine(true);
            } else if ("password".equals(contentType)) {// Если пароль
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // The input type alone does not mask the text, so the transformation method is set
                // as well to show dots.
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if ("e-mail".equals(contentType)) {// Если email
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if ("disabled".equals(contentType)) {// Если нельзя редактировать
                // A disabled field keeps its text but cannot be edited, and grey text marks it as
                // read-only.
                setEnabled(false);
                setTextColor(Color.GRAY);
            }
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Возвращаем исходный фон при любых изменениях текста
                setBackgroundDrawable(oldBackground);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {field.value = s.toString();}
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The listener is optional. The Done action without a listener does nothing extra.
                if (actionId == EditorInfo.IME_ACTION_DONE && doneClickListener != null) {
                    doneClickListener.execute(null);
                }
                // Returning false lets the system still handle the action, for example hiding the
                // keyboard.
                return false;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //возвращаем исходный фон при касании поля ввода
                    setBackgroundDrawable(oldBackground);
                }
                // Returning false keeps the normal touch handling, such as focusing and placing
                // the cursor.
                return false;
            }
        });
    }
}
