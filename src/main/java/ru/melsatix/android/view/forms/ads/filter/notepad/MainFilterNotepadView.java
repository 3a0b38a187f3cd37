/*
 * Base row for one notepad filter: it sizes the row, keeps the filter and a weak reference to the
 * activity, and then lets subclasses build their value view and dialog. The constructor calls
 * initView and then initDialog, so subclass overrides run before any fields declared in a subclass
 * are initialised.
 */
package ru.melsatix.android.view.forms.ads.filter.notepad;

import android.app.Activity;
import android.util.TypedValue;

import java.lang.ref.WeakReference;

import ru.melsatix.R;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.view.forms.ads.BaseCreateAndFilterFormFieldView;

/**
 * Представление {@link NotepadFilter} в списке фильтров блокнота
 */
abstract class MainFilterNotepadView extends BaseCreateAndFilterFormFieldView {
    final WeakReference<Activity> weakActivity;
    final NotepadFilter filter;

    MainFilterNotepadView(MainActivity activity,
                          NotepadFilter filter) {
        // The width is the smallest of 400 dp in pixels, the screen width and the content width,
        // for example min(800, min(720, 700)) = 700 px at density 2.0.
        super(Math.min((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, ActivityShowHelper.getMetrics()),
                Math.min(ActivityShowHelper.getMetrics().widthPixels, ActivityShowHelper.getContentWidth())));
        this.filter = filter;
        weakActivity = new WeakReference<Activity>(activity);
        if (filter != null) {
            setTag(filter.name);
            titleView.setText(filter.name);
        }
        initView();
        initDialog();
    }

    @Override protected int getFieldLayoutResourceId() { return R.layout.view_ads_filter_field; }
}
