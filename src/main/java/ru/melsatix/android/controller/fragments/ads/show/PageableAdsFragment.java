/*
 * Keeps a sliding window of at most ten consecutive pages of ads in one list, and loads
 * neighbouring pages as the user scrolls near either end. The shared list ads holds the items of
 * pages firstViewPage through lastViewPage in order. pagesAdCount holds one item count per page in
 * the same order, so its counts sum to the size of ads. The scroll listener works out the current
 * page from the first visible position and may start a ScrollUpTask or a ScrollDownTask;
 * loadThreadRun lets only one of them run at a time. Subclasses supply the page fetch through
 * loadAds, and the list adapter receives page-change and lifecycle notices.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.melsatix.android.controller.adapters.list.AdListAdapter;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.utils.RecordedTask;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.ServerResponse;

public abstract class PageableAdsFragment extends MainFragment {
    protected final List<AdAbstract> ads = new ArrayList<>(0);
    protected AdListAdapter adListAdapter;
    protected ListView adsLayout;
    /**
     * page is the page holding the first visible row; pageCount is the total number of pages,
     * which this class reads only as the upper bound for loading downward.
     */
    protected int page, pageCount;
    protected int firstViewPage = 1, lastViewPage = 1;
    protected LinkedList<Integer> pagesAdCount = new LinkedList<>();
    /**
     * Maximum number of pages kept in the window; when one more is added, a page is dropped at the
     * opposite end.
     */
    static final int viewPageCnt = 10;
    /**
     * Set before a scroll task starts and cleared in both branches of each task's postExecute, so
     * scroll events that fire while a page loads start no second task.
     */
    protected boolean loadThreadRun;
    protected ProgressBar progressBarHeader = null;
    protected ProgressBar progressBarFooter = null;

    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisible, int visibleItems, int totalItems) {
            int oldPage = page;
            page = getPageByVisibleItem(firstVisible);
            // The adapter is told only when the page actually changes, not on every scroll event.
            if (oldPage != page && adListAdapter != null) {
                adListAdapter.onPageChange();
            }

            // Loads the next page when the last visible row is within ten of the end, more pages
            // exist and the user is on the last loaded page. For example, 200 rows with first
            // visible 185 and 6 visible gives 191 >= 190.
            if (visibleItems + firstVisible >= totalItems - 10 && lastViewPage < pageCount && page == lastViewPage && !loadThreadRun) {
                    loadThreadRun = true;
                    new ScrollDownTask().start(tasks);
            }

            // Mirror condition for the top: fewer than ten rows above the view, and earlier pages
            // not yet loaded.
            if (firstVisible < 10 && firstViewPage > 1 && page == firstViewPage && !loadThreadRun) {
                    loadThreadRun = true;
                    new ScrollUpTask().start(tasks);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Do nothing
        }
    };

    /**
     * Adds the per-page counts in turn until the running total passes firstVisible. For example,
     * counts [20, 20, 15], firstViewPage 3 and firstVisible 25: 20 is not above 25 but 40 is, so
     * it returns 3 + 1 = 4. Past the end it returns firstViewPage plus the number of pages.
     */
    private int getPageByVisibleItem(int firstVisible) {
        int itemsCount = 0;
        int page = 0;
        for (Integer cnt : pagesAdCount) {
            itemsCount += cnt;
            if (itemsCount > firstVisible) {
                break;
            }
            ++page;
        }
        return firstViewPage + page;
    }

    public class ScrollUpTask extends ScrollTask {

        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(PageableAdsFragment.this)) return;

            // A zero-distance smooth scroll stops any fling in progress before rows are inserted
            // above.
            adsLayout.smoothScrollBy(0, 0);
            if (progressBarHeader != null) {
                progressBarHeader.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<? extends AdAbstract> doInBackground(Void... param) {
            // Targets the page before the window, or page 1 when the window already starts there.
            this.loadPage = firstViewPage > 1 ? firstViewPage - 1 : firstViewPage;
            return super.doInBackground(param);
        }

        @Override
        protected void postExecute(List<? extends AdAbstract> result) {
            if (TasksUtils.testPreAndPostCantRun(PageableAdsFragment.this) || result == null || result.isEmpty()) {
                response = null;
                loadThreadRun = false;
                return;
            }
            if (response != null) {
                response.checkServerResponseWithShowToast(weakMainActivity.get());
            }

            // Read before the insert so that the position can be shifted by the new page's size
            // further down.
            int first = adsLayout.getFirstVisiblePosition();
            boolean pageDelete = false;
            synchronized (ads) {
                pagesAdCount.addFirst(result.size());
                ads.addAll(0, result);
                // Widening the window at the front lowers lastViewPage when the span would exceed
                // ten pages, in step with the page trimmed from the end just below.
                if (loadPage < firstViewPage) {
                    firstViewPage = loadPage;
                    if (lastViewPage - firstViewPage + 1 > viewPageCnt) --lastViewPage;
                }
                if (pagesAdCount.size() > viewPageCnt) {
                    ads.subList(ads.size() - pagesAdCount.removeLast(), ads.size()).clear();
                    pageDelete = true;
                }
            }

            if (pageDelete && adsLayout != null) {
                // Keeps the same rows on screen after rows were inserted above. For example, first
                // visible 3 and a new 20-row page gives selection 23. The shift happens only when
                // a page was also dropped.
                adsLayout.setSelection(first + pagesAdCount.getFirst());
            }

            if (progressBarHeader != null) {
                progressBarHeader.setVisibility(View.GONE);
            }
            loadThreadRun = false;

            super.postExecute(result);
        }
    }

    public class ScrollDownTask extends ScrollTask {

        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(PageableAdsFragment.this)) return;
            if (progressBarFooter != null) {
                progressBarFooter.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<? extends AdAbstract> doInBackground(Void... param) {
            // Targets the page after the window, or lastViewPage itself when no further page
            // exists.
            this.loadPage = lastViewPage < pageCount ? lastViewPage + 1 : lastViewPage;
            return super.doInBackground(param);
        }

        @Override
        protected void postExecute(List<? extends AdAbstract> result) {
            if (TasksUtils.testPreAndPostCantRun(PageableAdsFragment.this) || result == null || result.isEmpty()) {
                response = null;
                loadThreadRun = false;
                return;
            }
            if (response != null) {
                response.checkServerResponseWithShowToast(weakMainActivity.get());
            }

            int first = adsLayout.getFirstVisiblePosition();
            boolean pageDelete = false;
            int removed = 0;
            synchronized (ads) {
                pagesAdCount.addLast(result.size());
                ads.addAll(result);
                // Advancing lastViewPage moves firstViewPage up once the span passes ten pages, in
                // step with the front page trimmed below.
                if (loadPage > lastViewPage) {
                    lastViewPage = loadPage;
                    if (lastViewPage - firstViewPage + 1 > viewPageCnt) ++firstViewPage;
                }
                if (pagesAdCount.size() > viewPageCnt) {
                    pageDelete = true;
                    removed = pagesAdCount.removeFirst();
                    ads.subList(0, removed).clear();
                }
            }

            if (pageDelete && adsLayout != null) {
                // Rows before the view were removed, so the position moves back by their count.
                // For example, first visible 205 with a 20-row page dropped gives 185.
                adsLayout.setSelection(first - removed);
            }
            if (progressBarFooter != null) {
                progressBarFooter.setVisibility(View.GONE);
            }
            loadThreadRun = false;

            super.postExecute(result);
        }

    }

    /**
     * Common base of the two scroll tasks. Each subclass chooses loadPage in doInBackground.
     * response holds a ServerResponse set through setResponse; the subclasses pass it to the toast
     * check, and this base clears it.
     */
    public abstract class ScrollTask extends RecordedTask<Void, Void, List<? extends AdAbstract>> {
        protected ServerResponse response = null;
        protected int loadPage = 0;

        @Override
        protected List<? extends AdAbstract> doInBackground(Void... param) {
            // Passes the task itself to loadAds, together with the page number.
            return loadAds(this, loadPage);
        }

        public void setResponse(ServerResponse response) {
            this.response = response;
        }

        @Override
        protected void postExecute(List<? extends AdAbstract> result) {
            response = null;
        }
    }

    /**
     * Fetches page 1 on the calling thread through loadAds and resets the window to that single
     * page. The lock on ads keeps this from interleaving with the scroll tasks' list updates.
     */
    protected void reloadFirstPage(ScrollTask createScrollTask) {
        synchronized (ads) {
            page = 1;
            lastViewPage = firstViewPage = page;

            ads.clear();
            ads.addAll(loadAds(createScrollTask, page));
            initFirstPage();
        }
    }

    /**
     * Resets the per-page counts to one entry covering the whole list, so it must follow any
     * direct replacement of ads.
     */
    protected void initFirstPage() {
        if (adListAdapter != null) adListAdapter.onPageChange();
        pagesAdCount.clear();
        pagesAdCount.add(ads.size());
    }

    protected abstract List<? extends AdAbstract> loadAds(ScrollTask task, int page);

    /**
     * Each lifecycle callback is forwarded to the adapter before the superclass handles it.
     */
    @Override
    public void onPause() {
        if (adListAdapter != null) {
            adListAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adListAdapter != null) {
            adListAdapter.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (adListAdapter != null) {
            adListAdapter.onDestroy();
        }
        super.onDestroy();
    }

}
