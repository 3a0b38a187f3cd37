/*
 * Base for fragments that show a paged list of ads taken from server responses. initFragment
 * prepares the list view with header and footer progress bars and restores its saved position,
 * then hands over to the subclass. preInitTask builds the filter list from the intent plus a page
 * filter. loadAds and loadAdsFromServer fetch one page. parseResponse mixes banners and cross ads
 * into the parsed ads. postInitTask attaches the adapter and restores the position. filters is the
 * state shared by subclasses; clearFilters empties it together with the intent extra and stored
 * preferences, and onDestroy sets it to null.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdCross;
import ru.melsatix.android.model.banner.AdBanner;
import ru.melsatix.android.model.banner.Banner;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.content.ads.AdView;

public abstract class BaseAdsListFragment extends PageableAdsFragment {
    protected static final String JSON_FIELD_NAME_ADS = "ads";
    protected static final String JSON_FIELD_NAME_PREMIUM_ADS = "premiumAds";
    protected static final String JSON_FIELD_NAME_BANNERS = "banners";
    protected static final String JSON_FIELD_NAME_CROSS = "crossAds";
    protected static final String JSON_FIELD_NAME_PAGE_COUNT = "pageCount";
    protected static final String JSON_FIELD_NAME_IS_AUTH = "isAuth";
    /**
     * The current request filters, including the page filter; null after onDestroy.
     */
    public List<AdsFilter> filters = new ArrayList<AdsFilter>(0);

    /**
     * Lock held by clearFilters while it walks and clears filters.
     */
    public final Object filtersSync = new Object();

    /**
     * Restored from the saved state in initFragment and applied in postInitTask.
     */
    private int adsLayoutFirstPosition;
    private int adsLayoutSelectedPosition;

    public View getMainView(final LayoutInflater layoutInflater, final ViewGroup parentViewGroup) {
        return layoutInflater.inflate(getMainLayout(), parentViewGroup, false);
    }

    protected abstract int getMainLayout();

    /**
     * Получение listView.
     * Работа с savedInstanceState позиция участка из которого отображаются объявления
     *
     * @param layoutInflater для заполнения заголовка и подвала LayouInflater'ом
     * @param savedInstanceState  сохраненные данные
     */
    @Override
    public void initFragment(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        adsLayout = mainView.findViewById(R.id.adsList);

        if (savedInstanceState != null) {
            adsLayoutFirstPosition = savedInstanceState.getInt("adsListPosition", 0);
            adsLayoutSelectedPosition = savedInstanceState.getInt("adsListSelection", 0);
        }

        // The listener returns false, so touches are not consumed and the list still scrolls and
        // handles clicks.
        adsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Header and footer each need their own inflated view, because one view cannot be added to
        // the list twice.
        final View headerProgressBar = layoutInflater.inflate(R.layout.view_list_download_progress, null, false);
        final View footerProgressBar = layoutInflater.inflate(R.layout.view_list_download_progress, null, false);

        progressBarHeader = headerProgressBar.findViewById(R.id.list_download_progress);
        progressBarFooter = footerProgressBar.findViewById(R.id.list_download_progress);

        adsLayout.addHeaderView(headerProgressBar);
        adsLayout.addFooterView(footerProgressBar);

        // The subclass hook runs only after the list and its progress bars exist.
        initFragment();
    }

    protected abstract void initFragment();

    public ArrayList<AdsFilter> getFilters() {
        // Returns a copy, or an empty list after onDestroy has set filters to null, so callers
        // can't change the fragment's list.
        if (filters == null) return new ArrayList<AdsFilter>(0);

        return new ArrayList<AdsFilter>(filters);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (adsLayout != null) {
            // Saved under the same keys that initFragment reads back.
            savedInstanceState.putInt("adsListPosition", adsLayout.getFirstVisiblePosition());
            savedInstanceState.putInt("adsListSelection", adsLayout.getSelectedItemPosition());
        }
    }

    /**
     * Очистка адаптера
     */
    public void onDestroy() {
        super.onDestroy();

        // Cleared under the same lock that the load tasks use when they fill the list.
        synchronized (ads) {
            ads.clear();
        }

        try {
            if (adsLayout != null) {
                adsLayout.destroyDrawingCache();
                adsLayout = null;
            }

            adListAdapter = null;

            filters = null;

            if (progressBarHeader != null) {
                progressBarHeader.destroyDrawingCache();
                progressBarHeader = null;
            }

            if (progressBarFooter != null) {
                progressBarFooter.destroyDrawingCache();
                progressBarFooter = null;
            }
        } catch (Throwable throwable) {
            // Ошибки при освобождении ресурсов игнорируются
        }
    }

    protected abstract ServerResponse loadAdsFromServer();

    /**
     * Добавление фильтров из интента если есть и страницы
     */
    protected void preInitTask() {
        // Filters from the intent replace the current list, and the page filter for page 1 is then
        // merged in through addNewFilterToList.
        page = 1;

        final AdsFilter pageFilter = new AdsFilter("page", String.valueOf(page), null,
                "number", App.getContext().getString(R.string.page_text));

        filters = weakMainActivity.get().getIntent().getParcelableArrayListExtra(
                App.getContext().getResources().getString(R.string.filters_extra_name));
        filters = AdsFilter.addNewFilterToList(filters, pageFilter);
    }

    /**
     * Устанавка адаптера и установка позиции listview.
     * На большом планшете и для ландшофта есть аналог открытия последнего объявления
     */
    protected void postInitTask() {
        adsLayout.setAdapter(adListAdapter);

        adsLayout.setOnScrollListener(scrollListener);

        // Scrolls back to the first visible row saved in onSaveInstanceState, or 0 when there was
        // no saved state.
        adsLayout.setSelection(adsLayoutFirstPosition);

        // On a large screen, or a large one in landscape, the previously selected ad is opened
        // again by clicking its view. The list position counts header rows, so with one header a
        // saved selection of 3 maps to adapter position 2. Out-of-range positions fall back to 0.
        if (ActivityShowHelper.isXlargeOrLargeLandscape() && ActivityShowHelper.isLandscape() && !ads.isEmpty()
                && adsLayoutSelectedPosition != AdapterView.INVALID_POSITION) {
            try {
                int position = adsLayoutSelectedPosition - adsLayout.getHeaderViewsCount();
                if (position < 0 || position >= adListAdapter.getCount()) position = 0;

                final View view = adListAdapter.getView(position, null, null);

                if (view != null && view instanceof AdView) {
                    ((AdView) view).click();
                }
            } catch (ClassCastException e) {
                Report.sendExceptionReport(e);
            } catch (NullPointerException e) {
                Report.sendExceptionReport(e);
            }
        }

        initFirstPage();
    }

    protected List<AdAbstract> loadAds(final ScrollTask scrollTask, int loadTaskPage) {
        AdsFilter filter = new AdsFilter("page", String.valueOf(loadTaskPage), null,
                "number", App.getContext().getString(R.string.page_text));
        // The page filter is replaced with the requested page before the request, so
        // loadAdsFromServer sends it.
        filters = AdsFilter.addNewFilterToList(filters, filter);

        ServerResponse responseScroll = loadAdsFromServer();

        // The task receives the raw response even when it is an error, so it can inspect it.
        if (scrollTask != null) scrollTask.setResponse(responseScroll);

        if (!responseScroll.isErrorResponse() && responseScroll.hasData()) {
            return parseResponse(responseScroll);
        } else return null;
    }

    protected List<AdAbstract> parseResponse(ServerResponse serverResponse) {
        final JSONArray banners = serverResponse.getResponseJSONArray(JSON_FIELD_NAME_BANNERS);
        final JSONObject cross = serverResponse.getResponseJSONObject(JSON_FIELD_NAME_CROSS);

        final JSONArray loadedAdsJSON = serverResponse.getResponseJSONArray(JSON_FIELD_NAME_ADS);
        JSONArray premiumAdsJSON = serverResponse.getResponseJSONArray(JSON_FIELD_NAME_PREMIUM_ADS);

        int premiumAdsSize = premiumAdsJSON != null ? premiumAdsJSON.length() : 0;

        LinkedList<AdAbstract> loadedAdsAbstract = JsonParser.parseAds(loadedAdsJSON, premiumAdsJSON);

        // Banners and cross ads are only mixed in when there are parsed ads and the activity still
        // exists.
        if (loadedAdsAbstract != null && loadedAdsAbstract.size() > 0 && (banners != null || cross != null)
                && weakMainActivity.get() != null) {
            SortedMap<Integer, AdCross> mixedBannerCross = JsonParser.parseCross(cross);

            List<Banner> splitedBanners = JsonParser.parseBanners(banners);

            // Cross ads and banners are keyed by row in one sorted map. A banner at the same row
            // replaces the cross ad.
            SortedMap<Integer, AdAbstract> mixedBanners = new TreeMap<Integer, AdAbstract>(mixedBannerCross);

            Iterator<Banner> iterator = splitedBanners.iterator();

            while (iterator.hasNext()) {
                Banner currentBanner = iterator.next();
                mixedBanners.put(currentBanner.row, new AdBanner(currentBanner.kind, currentBanner.block));
            }

            Iterator<Map.Entry<Integer, AdAbstract>> iter = mixedBanners.entrySet().iterator();

            // Позиции баннеров сдвигаются на число премиум-объявлений и уже вставленных элементов
            while (iter.hasNext()) {
                Map.Entry<Integer, AdAbstract> entry = iter.next();
                // Each insert index is the row plus the premium ad count plus the inserts already
                // made. With 2 premium ads and banners at rows 3 and 5, they go to indices 5 and
                // 8. Rows past the end of the list are skipped, and a row equal to the list size
                // appends.
                int rowToInsert = entry.getKey() + premiumAdsSize;
                if (loadedAdsAbstract.size() >= rowToInsert) {
                    loadedAdsAbstract.add(rowToInsert, entry.getValue());
                    premiumAdsSize++;
                }
            }
        }

        return loadedAdsAbstract;
    }

    protected void clearFilters(final Runnable runnable) {
        if (weakMainActivity.get() == null) return;

        // The filter extra is removed so that the next preInitTask does not restore the old
        // filters.
        weakMainActivity.get().getIntent().removeExtra(App.getContext().getString(R.string.filters_extra_name));

        final SharedPreferences prefs = getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        // query and type are always cleared from the stored filters, even when they are not in the
        // list.
        edit.remove("query").remove("type").commit();

        synchronized (filtersSync) {
            // Every stored preference named after a current filter is removed before the list is
            // emptied, and the edits are committed under the lock.
            for (final AdsFilter filter : filters) {
                edit.remove(filter.name);
            }
            filters.clear();
            edit.commit();
        }

        // The callback runs after clearing, so it can safely add new filters to the emptied list.
        if(runnable != null) runnable.run();
    }
}
