/*
 * Pairs a create-ad form field's data model with the view that edits it.
 */
package ru.melsatix.android.view.forms.ads.create;

import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.view.forms.BaseFormFieldView;

public interface ViewField {

	CreateAdFormField getField();

	BaseFormFieldView getView();
}
