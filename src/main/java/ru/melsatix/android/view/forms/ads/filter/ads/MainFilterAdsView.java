/*
 * Common base for ad filter fields. The constructor sizes the field and restores the filter's
 * saved value from the "shared_filters" preferences, keyed by filter name. It then tags the view
 * with that name, sets the title, and runs the subclass's initView followed by initDialog.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.lang.ref.WeakReference;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.view.forms.ads.BaseCreateAndFilterFormFieldView;

public abstract class MainFilterAdsView extends BaseCreateAndFilterFormFieldView {
	public final AdsFilter filter;
	final WeakReference<Activity> weakActivity;

	MainFilterAdsView(MainActivity activity, AdsFilter filter) {
		// The width is the smallest of 400dp, the screen width and the content width.
		super(Math.min(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,
												ActivityShowHelper.getMetrics()),
				Math.min(ActivityShowHelper.getMetrics().widthPixels,
						 ActivityShowHelper.getContentWidth())
		));
		this.weakActivity = new WeakReference<Activity>(activity);
		this.filter = filter;
		if (filter != null) {
			SharedPreferences sharedPrefs =
			App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE);
			String filterValue = sharedPrefs.getString(filter.name, null);
			if (filterValue != null) {
				filter.setValueFromPreferences(filterValue);
			}
			setTag(filter.name);
			titleView.setText(filter.text);
		}
		// These run inside the superclass constructor, before subclass fields receive their
		// declared initial values, so fields assigned here must not have initializers of their
		// own.
		initView();
		initDialog();
	}

	@Override
	protected int getFieldLayoutResourceId() {
		return R.layout.view_ads_filter_field;
	}

	@Override
	public String toString() {
		return "MainFilterAdsView{" +
				"filter=" + filter +
				'}';
	}
}
