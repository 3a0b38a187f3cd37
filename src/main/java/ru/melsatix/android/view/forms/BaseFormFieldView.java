/*
 * Abstract base for form field views: a RelativeLayout on the application context that keeps the
 * display width and resources for subclasses to size and style themselves, plus a public listener
 * list that callers fill through addValueChangeListener.
 */
package ru.melsatix.android.view.forms;

import android.content.res.Resources;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.BaseListener;

/**
 * Base view for any field view in a form.
 */

public abstract class BaseFormFieldView extends RelativeLayout{

    protected final Resources resources;

    protected final int displayWidth;

    public List<BaseListener> valueChangeListeners = new ArrayList<>();

    public static final String EXTRA_PROPERTY = "property";

    public static final String EXTRA_PROPERTY_VALUE = "propertyValue";

    protected BaseFormFieldView(int displayWidth) {
        super(App.getContext());
        this.displayWidth = displayWidth;
        resources = App.getContext().getResources();
    }

    /**
     * Duplicates are not filtered, so a listener added twice stays in the list twice.
     */
    public void addValueChangeListener(BaseListener listener){
        valueChangeListeners.add(listener);
    }
}
