/*
 * A horizontal row showing the ads of one cross group, one inflated item each with title and
 * preview image, which opens the tapped ad. The MainActivity constructor inflates the group layout
 * and keeps the activity weakly, and initView then adds one row for each element of kind AD. On
 * large landscape screens click puts the ad into the right-hand pane and marks this view selected
 * by tag; otherwise it starts AdPageActivity. fillBackground restores the default row colour, and
 * click calls it on the previously selected view to clear its highlight.
 */
package ru.melsatix.android.view.content.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdCross;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.ads.AdKind;
import ru.melsatix.android.model.utils.ImageUtils;

public class AdCrossView extends LinearLayout implements Selectable
{
	/**
	 * The weak reference does not keep the activity alive; it stays null with the plain Context
	 * constructor, in which case click does nothing.
	 */
	private WeakReference<MainActivity> weakActivity = null;

	/**
	 * Looked up across the activity's content view; click clears the first view found with this
	 * tag before setting it on this one.
	 */
	public static final String TAG_SELECTED = "selected";

	/**
	 * Rows added by initView, kept so fillBackground can recolour all of them.
	 */
	private List<View> adViewList = new ArrayList<>();

	public AdCrossView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public AdCrossView(MainActivity activity) {
		this((Context) activity);
		inflate(getContext(), R.layout.view_cross_group_in_list, this);
		this.weakActivity = new WeakReference<>(activity);
	}

	public void initView(AdCross adCross) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout layoutCrossGroup = (LinearLayout)findViewById(R.id.layout_cross_group);
		for (AdAbstract adAbstract : adCross.ads) {
			// Elements of any other kind are skipped and get no row.
			if (adAbstract.kind == AdKind.AD) {
				final Ad ad = (Ad)adAbstract;
				// Получаем отображение для этой ссылки
				View view = inflater.inflate(
						R.layout.view_cross_ad_in_list,
						AdCrossView.this,
						false
				);

				// The theme attribute is only resolved from Honeycomb on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					TypedValue outValue = new TypedValue();
					getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
					view.setBackgroundResource(outValue.resourceId);
				}

				TextView t = (TextView)view.findViewById(R.id.cross_ad_text);
				t.setText(Html.fromHtml(ad.getTitle()));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each row passes its ad's first id, captured through the final local.
						click(view, ad.getFirstId());
					}
				});
				// Загрузка изображения
				initImage(view, ad);

				layoutCrossGroup.addView(view);
				adViewList.add(view);
			}
		}
		fillBackground();
	}

	public void click(View view, String id) {
		// A missing reference or collected activity means the tap is ignored.
		if (weakActivity == null || weakActivity.get() == null) {
			return;
		}
		if (
				ActivityShowHelper.isXlargeOrLargeLandscape()
						&&
						ActivityShowHelper.isLandscape()
				)
		{
			View prevSelected = weakActivity.get().contentView.findViewWithTag(TAG_SELECTED);
			if (prevSelected != null && prevSelected instanceof Selectable) {
				((Selectable)prevSelected).fillBackground();
				prevSelected.setTag("");
			}
			// The id is written onto the activity's intent before the fragment is built from that
			// activity.
			weakActivity.get().getIntent().putExtra(App.getContext().getString(R.string.id_extra_name), id);
			try {
				FragmentManager fragmentManager = weakActivity.get().getSupportFragmentManager();
				// Any fragment in ad_page_map is removed in the same transaction that replaces
				// content_right.
				Fragment fragment = fragmentManager.findFragmentById(R.id.ad_page_map);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (fragment != null) {
					transaction.remove(fragment);
				}
				transaction
						.replace(R.id.content_right, AdFragment.initBaseRightAdFragment(weakActivity.get()), "content-right-slide")
						.commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				// commitAllowingStateLoss still commits after state is saved; an
				// IllegalStateException from the manager is reported rather than thrown.
				Report.sendExceptionReport(e);
			}
			// The whole view takes the tag, but only the tapped row gets the pressed colour.
			this.setTag(AdCrossView.TAG_SELECTED);
			view.setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
		}
		else
		{
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			Intent intent = new Intent(App.getContext(), AdPageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				// The id is put before the activity lookup, so it stays set even if that lookup
				// throws and is swallowed.
				intent.putExtra(App.getContext().getString(R.string.id_extra_name), id)
						.putExtra(App.getContext().getString(R.string.filters_extra_name), weakActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name)));
			}
			catch (NullPointerException ignored)
			{
			}
			final MainActivity mainActivity = weakActivity.get();
			if (mainActivity != null) {
				final Intent intentExt = mainActivity.getIntent();
				if (intentExt != null) {
					ArrayList filters = intentExt.getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name));
					// Filters are put again only when non-null and non-empty, replacing what the
					// try block set.
					if (
							filters != null
									&&
									!filters.isEmpty()
									)
					{
						intent.putExtra(App.getContext().getString(R.string.filters_extra_name),
								filters);
					}
				}
			}
			App.getContext().startActivity(intent);
		}
	}

	private void initImage(View view, Ad ad) {
		// With ad images turned off the row keeps its inflated layout and nothing is loaded.
		if (Settings.notLoadAdImages()) {
			return;
		}
		final int imageWidth = AdView.ViewAdHelper.getImageWidth(false);
		final int imageHeight = AdView.ViewAdHelper.getImageHeight(false);
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.cross_image_download_progress);
		final LinearLayout progressContainer = (LinearLayout)view.findViewById(R.id.cross_image_download_layout);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressContainer.getLayoutParams();
		// The progress container and the image both get the size from AdView.ViewAdHelper, so they
		// occupy the same box.
		params.width = imageWidth;
		params.height = imageHeight;
		progressContainer.setMinimumHeight(imageHeight);
		progressContainer.setMinimumWidth(imageWidth);
		final ImageView imageView = (ImageView)view.findViewById(R.id.cross_ad_image);
		imageView.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		params2.width = imageWidth;
		params2.height = imageHeight;

		final ArrayList<AdImage> adImageArrayList = ad.getImages();
		if (
				adImageArrayList != null
						&&
						!adImageArrayList.isEmpty()
						&&
						adImageArrayList.get(0) != null
				)
		{
			// Only the first image is shown, by its preview URL, scaled to fit inside the box.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(
					adImageArrayList.get(0).previewUrl,
					imageView,
					new ImageUtils.BaseImageLoadingListener(progressBar, progressContainer, imageView)
			);
		}
		else
		{
			// Without a usable first image the loader is still called, with a null URI and the
			// same listener, and the image is stretched with FIT_XY.
			ImageLoader.getInstance().displayImage(
					null,
					imageView,
					new ImageUtils.BaseImageLoadingListener(progressBar, progressContainer, imageView)
			);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public void fillBackground() {
		for (View view : adViewList)
		{
			view.setBackgroundColor(
					App.getContext().getResources().getColor(R.color.cross_ad_background)
			);
		}
	}
}
