/*
 * Lists recently opened ads whose date falls within the history period, newest first. Removing
 * checked ads or clearing all runs RemoveItemsTask in the background. Ads not in the notepad are
 * deleted, while notepad ads get a date of -1, which drops them below the query's cutoff.
 * Afterwards checks are reset, the count recomputed and the first page reloaded.
 */
package ru.melsatix.android.controller.fragments.ads.saved;

import android.app.Dialog;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DatabaseUtils;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.content.ads.AdView;

@SuppressWarnings("deprecation")
public class LastOpenAdsFragment extends BaseSavedAdsListFragment {

	public LastOpenAdsFragment() {
		super(AdView.PageType.OTHER);
	}

	@Override
	public View getMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.page_saved_ads, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Added alongside the base class's unchecked receiver, so checks both show and hide the
		// manage bar.
		AdCheckedReceiver adCheckedReceiver = new AdCheckedReceiver();
		receivers.add(adCheckedReceiver);
		App.getContext().registerReceiver(adCheckedReceiver,
				new IntentFilter(App.getContext().getString(R.string.intent_filter_ad_checked)));
	}

	/*
	 * Staff to run on create
	 */

	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		super.initFragment(inflater, savedInstanceState);

		mainView.findViewById(R.id.saved_ads_remove_selected).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From Honeycomb on, the thread pool executor lets the removal run alongside other
				// AsyncTasks instead of waiting in the serial queue.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tasks.add(new RemoveItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, booleanCheckedAdsArrayToIntArray()));
				else
					tasks.add(new RemoveItemsTask().execute(booleanCheckedAdsArrayToIntArray()));
			}
		});
	}

	@Override
	protected void clearList() {
		if (weakMainActivity.get() == null)
			return;

		// An empty index array is the signal for doInBackground to clear the whole history.
		Dialog confirmActionDialog = DialogUtils.getConfirmActionDialog(weakMainActivity.get(), new BaseListener() {
			public void execute(Object otherParam) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tasks.add(new RemoveItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]));
				else
					tasks.add(new RemoveItemsTask().execute(new Integer[0]));
			}
		}, null, App.getContext().getString(R.string.confirm_clear_history_text),
				R.string.clear_button_text, R.string.cancel_button_text, null);

		// The dialog helper may return null; if showing fails, the error is reported and a toast
		// is shown.
		if (confirmActionDialog != null)
			try {
				confirmActionDialog.show();
			} catch (Throwable e) {
				Report.sendExceptionReport(e);
				Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
			}
	}

	@Override
	protected void onActionBarCreated(ActionbarLayout actionbarLayout, BottomActionBarLayout bottomActionbarLayout) {
		super.onActionBarCreated(actionbarLayout, bottomActionbarLayout);

		// The action bar item is routed to clearList in onActionItemClick, the same path as the
		// options menu item.
		actionbarLayout.addItem(R.drawable.ic_actionbar_clear, R.id.actionbar_item_clear);
	}

	@Override
	public void onActionItemClick(View v) {
		if (v.getId() == R.id.actionbar_item_clear)
			clearList();
		else
			super.onActionItemClick(v);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.history, menu);
	}

	private Where<Ad, String> getAdsQuery(long offset, long limit) throws SQLException {
		Long nowDate = Calendar.getInstance().getTime().getTime();

		QueryBuilder<Ad, String> queryBuilder = App.getAdsDao().queryBuilder();
		// -1 for both arguments means no paging, which getAdsCount uses to count every match.
		if (offset > -1)
			queryBuilder.offset(offset);
		if (limit > 0)
			queryBuilder.limit(limit);

		// Keeps rows with a date no older than the save period. With now at 1000000 and a period
		// of 100000, only dates from 900000 up match, so a reset date of -1 never does.
		return queryBuilder.orderBy("date", false).where().isNotNull("date")
				.and().ge("date", nowDate - Settings.getAdHistorySavePeriod());
	}

	@Override
	protected List<Ad> getAdsFromDatabase(long offset, long limit) throws SQLException {
		// Old saved ads are removed before every page query, so each page reflects the current
		// cutoff.
		DatabaseUtils.deleteOldSavedAds();

		return getAdsQuery(offset, limit).query();
	}

	@Override
	protected long getAdsCount() throws SQLException {
		// Uses the same date filter without paging, so the title count and page count match the
		// listed rows.
		return getAdsQuery(-1, -1).countOf();
	}

	@Override
	protected int getEmptyContent() {
		return R.string.ads_history_empty_text;
	}

	@Override
	protected int getEmptyTitle() {
		return R.string.list_empty_msg;
	}

	/**
	 * Overrides both callbacks without calling the base versions: the progress dialog replaces the
	 * progress view and the guard, and completion reloads the whole page.
	 */
	private class RemoveItemsTask extends BaseSavedAdsListFragment.RemoveItemsTask {

		@Override
		protected void onPreExecute() {
			// Show progress
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... param) {
			// Null or empty parameters mean clear all; otherwise each value is a position in ads.
			if (param == null || param.length == 0) {
				try {
					DatabaseUtils.deleteLastOpenAdsFromDatabase();

					// Reset the date of all remaining ads
					UpdateBuilder<Ad, String> updateBuilder = App.getAdsDao().updateBuilder();
					// After the history rows are deleted, every remaining row's date is set to -1,
					// so none of them pass the history query.
					updateBuilder.updateColumnValue("date", -1);
					updateBuilder.update();
				} catch (SQLException e) {
					Report.sendExceptionReport(e);
				}
				return null;
			}

			for (int i : param) {
				try {
					Ad ad = (Ad) ads.get(i);

					// Notepad ads are kept and only lose their date. The update matches
					// server_ad_id, so every row sharing that id is reset.
					if (!ad.isInNotepad()) {
						App.getAdsDao().delete(ad);
					} else {
						// Reset only the date of the ad with this server id
						UpdateBuilder<Ad, String> updateBuilder = App.getAdsDao().updateBuilder();

						updateBuilder.setWhere(App.getAdsDao().queryBuilder().where().eq("server_ad_id", ad.firstId));

						updateBuilder.updateColumnValue("date", -1);
						updateBuilder.update();
					}
				} catch (SQLException e) {
					// A failure on one ad is reported and the loop moves on to the rest.
					Report.sendExceptionReport(e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (adListAdapter != null)
				adListAdapter.resetChecked();
			// Recomputes the page count and the title count before initPage reloads page 1.
			calculatePageCount();
			initPage();
		}
	}
}
