/*
 * Shows saved ads from the database in pages of 30, with per-item check state, a bar for managing
 * the checked ads, and an empty-page layout. initFragment computes the page count and finds the
 * views. It restores the checked state and scroll positions from the bundle, adds progress rows,
 * and calls initPage. initPage reloads the first page, then either builds the adapter through
 * selectFirstItem or shows the empty layout. Subclasses supply the count, the page query, clearing
 * and the empty texts. Broadcast receivers and RemoveItemsTask keep the checked array, the manage
 * bar and the list in step after changes.
 */
package ru.melsatix.android.controller.fragments.ads.saved;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.adapters.list.AdListAdapter;
import ru.melsatix.android.controller.fragments.ads.show.PageableAdsFragment;
import ru.melsatix.android.controller.fragments.info.RightContentEmptyFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.view.content.ads.AdView;

@SuppressWarnings("deprecation")
abstract class BaseSavedAdsListFragment extends PageableAdsFragment {

	/**
	 * Checked flags carried from one adapter to the next and through the saved instance state;
	 * handed to each new AdListAdapter.
	 */
	private boolean[] lastSavedCheckedAdsState;
	/**
	 * First visible row, restored with setSelection when the layout is not two-pane.
	 */
	private int adsLayoutFirstPosition;
	private int adsLayoutSelectedPosition;
	/**
	 * Passed unchanged to every AdListAdapter this fragment creates.
	 */
	private final AdView.PageType pageType;

	/**
	 * Visible while at least one ad is checked and hidden when none are; the receivers and
	 * uncheckAllAds maintain this.
	 */
	LinearLayout manageAdsLayout;
	private LinearLayout emptyPageLayout;

	BaseSavedAdsListFragment(AdView.PageType pageType) {
		this.pageType = pageType;
	}

	/*
	 * Staff to run always
	 */

	@Override
	public void onStart() {
		super.onStart();

		// Registered again on every onStart and tracked in the inherited receivers list.
		AdUncheckedReceiver adUncheckedReceiver = new AdUncheckedReceiver();
		receivers.add(adUncheckedReceiver);
		App.getContext().registerReceiver(adUncheckedReceiver,
				new IntentFilter(App.getContext().getString(R.string.intent_filter_ad_unchecked)));
	}

	@Override
	public void onResume() {
		// Captured before the superclass resumes, so onSaveInstanceState keeps the list position
		// the user last saw.
		if (adsLayout != null) {
			adsLayoutFirstPosition = adsLayout.getFirstVisiblePosition();
			adsLayoutSelectedPosition = adsLayout.getSelectedItemPosition();
		}

		super.onResume();
	}

	protected void calculatePageCount() {
		long adsCount;
		try {
			adsCount = getAdsCount();
		} catch (SQLException e) {
			Report.sendExceptionReport(e);
			adsCount = -1;
		}
		// The float division keeps the remainder: 61 ads gives 61/30f ≈ 2.03, which rounds up to 3
		// pages, and 0 ads gives 0 pages. A failed query (-1) falls back to 1 page.
		pageCount = adsCount >= 0 ? (int) Math.ceil(adsCount / 30f) : 1;

		addCountOnTitle(adsCount);
	}

	protected void addCountOnTitle(long adsCount) {
		if (actionbarLayout != null) {
			// The count is appended only when it is positive and there is a non-empty title, e.g.
			// "History (12)". For zero, or the -1 error value, the bare title is shown.
			if (adsCount > 0 && title != null && !"".equals(title)) {
				actionbarLayout.setTitle(title + " (" + adsCount + ')');
			} else {
				actionbarLayout.setTitle(title);
			}
		}
	}

	/*
	 * Staff to run on create
	 */

	@Override
	protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// The page must be reset before the count and the first reload use it.
		page = 1;
		calculatePageCount();

		adsLayout = (ListView) mainView.findViewById(R.id.saved_ads_list);

		adsLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves every touch to the list's normal scrolling and click
				// handling.
				return false;
			}
		});

		emptyPageLayout = (LinearLayout) mainView.findViewById(R.id.saved_ads_empty_layout);
		// Setting even a null listener makes the view clickable, so taps on the empty page are
		// consumed there.
		emptyPageLayout.setOnClickListener(null);

		((TextView) mainView.findViewById(R.id.saved_ads_empty_title)).setText(App.getContext().getString(getEmptyTitle()));
		((TextView) mainView.findViewById(R.id.saved_ads_empty_content)).setText(App.getContext().getString(getEmptyContent()));

		manageAdsLayout = (LinearLayout) mainView.findViewById(R.id.saved_ads_manage_layout);
		// The keys match those written in onSaveInstanceState. Without a bundle only the first
		// position is reset, and the selected position keeps its current value.
		if (savedInstanceState != null) {
			lastSavedCheckedAdsState = savedInstanceState.getBooleanArray("lastSavedCheckedAdsState");
			adsLayoutFirstPosition = savedInstanceState.getInt("adsLayoutFirstPosition", 0);
			adsLayoutSelectedPosition = savedInstanceState.getInt("adsLayoutSelectedPosition", 0);
		} else {
			adsLayoutFirstPosition = 0;
		}

		// The same layout is inflated twice, so the header and the footer each get their own
		// progress bar.
		View headerView = inflater.inflate(R.layout.view_list_download_progress, null, false);
		View footerView = inflater.inflate(R.layout.view_list_download_progress, null, false);

		progressBarHeader = (ProgressBar) headerView.findViewById(R.id.list_download_progress);
		progressBarFooter = (ProgressBar) footerView.findViewById(R.id.list_download_progress);

		// Header and footer are attached here, before initPage sets the adapter through
		// selectFirstItem.
		adsLayout.addHeaderView(headerView);
		adsLayout.addFooterView(footerView);

		if (adListAdapter != null)
			adListAdapter.notifyDataSetChanged();

		initPage();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is written until an adapter exists, so a restore then falls back to the defaults
		// in initFragment.
		if (adListAdapter != null) {
			outState.putInt("adsLayoutFirstPosition", adsLayoutFirstPosition);
			outState.putInt("adsLayoutSelectedPosition", adsLayoutSelectedPosition);
			outState.putBooleanArray("lastSavedCheckedAdsState", lastSavedCheckedAdsState);
		}
	}

	public void initPage() {
		if (progressDialog != null && !progressDialog.isShowing())
			progressDialog.show();

		// Fills ads for page 1; the branch below depends on what it loaded.
		reloadFirstPage(null);

		if (ads != null && !ads.isEmpty()) {
			hideTextLayout();
			selectFirstItem();
		} else
			showTextLayout();

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}

	/*
	 * Other staff
	 */

	void uncheckAllAds() {
		// Clears every check in the adapter, redraws the rows and hides the manage bar.
		adListAdapter.resetChecked();
		adListAdapter.notifyDataSetChanged();
		manageAdsLayout.setVisibility(View.GONE);
	}

	void initSavedAdsLayout() {
		if (weakMainActivity.get() == null)
			return;

		// Taken before the adapter is replaced, so a rebuild after a reload or a removal keeps the
		// user's checks.
		if (adListAdapter != null)
			// Keep the checked state of the previous adapter
			lastSavedCheckedAdsState = adListAdapter.checkedAds;

		adListAdapter = new AdListAdapter(weakMainActivity.get(), ads, pageType, tasks, true, false, lastSavedCheckedAdsState);
		adsLayout.setAdapter(adListAdapter);

		adsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Save position on item click
				adsLayoutFirstPosition = adsLayout.getFirstVisiblePosition();
				adsLayoutSelectedPosition = position;
			}
		});

		adsLayout.setOnScrollListener(scrollListener);

		if (ads != null && !ads.isEmpty())
			hideTextLayout();
		else
			showTextLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return true;

		// Handle item selection
		if (item.getItemId() == R.id.option_menu_clear) {
			clearList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract void clearList();

	protected abstract long getAdsCount() throws SQLException;

	protected abstract List<Ad> getAdsFromDatabase(long offset, long limit) throws SQLException;

	protected abstract int getEmptyContent();

	protected abstract int getEmptyTitle();

	/**
	 * Turns the adapter's flags into indices, e.g. {false, true, true} gives [1, 2]. A null array
	 * gives an empty result.
	 */
	Integer[] booleanCheckedAdsArrayToIntArray() {
		if (adListAdapter.checkedAds == null)
			return new Integer[0];

		ArrayList<Integer> adsIndex = new ArrayList<>(adListAdapter.checkedAds.length);
		for (int i = 0; i < adListAdapter.checkedAds.length; ++i)
			if (adListAdapter.checkedAds[i])
				adsIndex.add(i);

		Integer[] result = new Integer[adsIndex.size()];
		adsIndex.toArray(result);
		return result;
	}

	/**
	 * Each index is used as a position in ads, so the flags must line up with the current ads
	 * list.
	 */
	Ad[] booleanCheckedAdsArrayToAdsArray() {
		Integer[] adsIndex = booleanCheckedAdsArrayToIntArray();
		Ad[] result = new Ad[adsIndex.length];
		for (int i = 0; i < adsIndex.length; ++i)
			result[i] = (Ad) ads.get(adsIndex[i]);
		return result;
	}

	void selectFirstItem() {
		// Builds a fresh adapter on each call before any item is selected.
		initSavedAdsLayout();

		/* Init content fragment */
		try {
			// In a large landscape two-pane layout the first ad is opened in the right pane;
			// otherwise the list only scrolls back to the saved first row.
			if (ActivityShowHelper.isXlargeOrLargeLandscape() && ActivityShowHelper.isLandscape()) {
				if (ads != null && !ads.isEmpty()) {
					adsLayout.performItemClick(adsLayout, 0, adsLayout.getItemIdAtPosition(0));

					// A new view is built for row 0 and clicked directly; if it is not an AdView,
					// the right pane is cleared instead.
					View firstAdViewItem = adListAdapter.getView(0, null, null);
					if (firstAdViewItem != null && firstAdViewItem instanceof AdView) {
						((AdView) firstAdViewItem).click();
					} else {
						showAdNotSelectedText();
					}
				} else {
					showAdNotSelectedText();
				}
			} else {
				adsLayout.setSelection(adsLayoutFirstPosition);
			}
		} catch (ClassCastException ex) {
			// A failure is reported and the right pane is left empty rather than stale.
			Report.sendExceptionReport(ex);
			showAdNotSelectedText();
		} catch (NullPointerException ex) {
			Report.sendExceptionReport(ex);
			showAdNotSelectedText();
		}
	}

	// Precondition: adsLayout, manageAdsLayout and emptyPageLayout are initialized
	void showTextLayout() {
		adsLayout.setVisibility(View.GONE);
		manageAdsLayout.setVisibility(View.GONE);
		emptyPageLayout.setVisibility(View.VISIBLE);

		showAdNotSelectedText();
	}

	private void showAdNotSelectedText() {
		// Acts only when a right pane exists and the activity is still alive.
		if (!ActivityShowHelper.isXlargeOrLargeLandscape() || weakMainActivity.get() == null)
			return;
		/* Clear content fragment */
		try {
			weakMainActivity.get().getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_right, new RightContentEmptyFragment(), "content-right-slide").commit();
		} catch (IllegalStateException e) {
			Report.sendExceptionReport(e);
		}
	}

	// Precondition: adsLayout and emptyPageLayout are initialized
	void hideTextLayout() {
		adsLayout.setVisibility(View.VISIBLE);
		emptyPageLayout.setVisibility(View.GONE);
	}

	@Override
	protected List<? extends AdAbstract> loadAds(ScrollTask currTask, int page) {
		// Pages are 1-based: page 1 reads offset 0, page 3 reads offset 60, each 30 rows. A query
		// error is reported and null is returned.
		long offset = (page - 1) * 30;

		try {
			return getAdsFromDatabase(offset, 30L);
		} catch (SQLException e) {
			Report.sendExceptionReport(e);
			return null;
		}
	}



	/*
	 * Other classes
	 */

	private class AdUncheckedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseSavedAdsListFragment.this.isDetached())
				return;

			int pos = intent.getIntExtra(App.getContext().getString(R.string.data_extra_name), -1);
			// A missing extra gives -1, and both bounds checks keep stale or bad positions from
			// touching the array.
			if (pos >= 0 && pos < adListAdapter.checkedAds.length) {
				adListAdapter.checkedAds[pos] = false;

				// The text form of the flags contains "true" only while some ad is still checked;
				// once none is, the manage bar is hidden.
				if (!Arrays.toString(adListAdapter.checkedAds).contains("true"))
					manageAdsLayout.setVisibility(View.GONE);
			}
		}
	}

	class AdCheckedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseSavedAdsListFragment.this.isDetached())
				return;

			int pos = intent.getIntExtra(App.getContext().getString(R.string.data_extra_name), -1);
			if (pos >= 0 && pos < adListAdapter.checkedAds.length) {
				adListAdapter.checkedAds[pos] = true;
				manageAdsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	abstract class RemoveItemsTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The guard from TasksUtils skips UI work when the fragment cannot be updated.
			if (TasksUtils.testPreAndPostCantRun(BaseSavedAdsListFragment.this))
				return;

			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void param) {
			if (TasksUtils.testPreAndPostCantRun(BaseSavedAdsListFragment.this))
				return;

			// When nothing is left, selectFirstItem still rebuilds the adapter and clears the
			// right pane, then the empty layout is shown; otherwise only the adapter is rebuilt,
			// keeping the checks.
			if (ads == null || ads.isEmpty()) {
				selectFirstItem();
				showTextLayout();
			} else {
				initSavedAdsLayout();
			}

			loadingProgress.setVisibility(View.GONE);
		}
	}
}
