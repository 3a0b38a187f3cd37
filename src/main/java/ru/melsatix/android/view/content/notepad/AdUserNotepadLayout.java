/*
 * Shows which user notepad an ad belongs to, and a tap opens a notepad picker. The picked notepad
 * is applied to the ad, and the row is then rebuilt so it shows the new name.
 */
package ru.melsatix.android.view.content.notepad;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.NotepadUtils;

public class AdUserNotepadLayout extends AdTextLabelLayout {

    public AdUserNotepadLayout(Context context) {
    }

    public AdUserNotepadLayout(Context context, AttributeSet attrs) {
        super(attrs);
    }

    public AdUserNotepadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(attrs, defStyle);
    }

    @Override
    int getTitleResId() {
        return R.string.text_user_notepad_title;
    }

    @Override
    int getValueTextColor() {
        Resources res = App.getContext().getResources();

        // The default text colour is chosen only when the notepad name equals the escaped literal,
        // the same literal the picker dialog uses for its fixed first entry.
        return res.getColor("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439".equals(getValue())
                ? R.color.filter_value_default_text : R.color.filter_value_text);
    }

    @Override
    String getValue() {
        return ad.getNotepadName();
    }

    @Override
    public void onClick(View v) {
        if (weakActivity == null || weakActivity.get() == null)
            return;

        // A ClassCastException raised during this call is sent as an exception report instead of
        // propagating.
        try {
            NotepadUtils.showChangeUserNotepadDialog(weakActivity.get(), new BaseListener() {
                @Override
                public void execute(Object obj) {
                    // The ad is updated before the rebuild so that getValue reads the new notepad
                    // name.
                    NotepadUtils.changeAdUserNotepad(ad, (UserNotepad) obj);
                    initView(ad);
                }
            });

        } catch (ClassCastException ex) {
            Report.sendExceptionReport(ex);
        }
    }

}
