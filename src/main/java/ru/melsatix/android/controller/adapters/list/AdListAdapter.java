/*
 * Supplies the rows of an ad list, turning each position into a banner view, a cross-ad view or a
 * regular AdView according to the ad's kind. Check marks live in checkedAds, indexed by position,
 * and are handed to each AdView together with this adapter. Banner views are built once, cached on
 * the banner object and registered in a shared set, so the hosting screen can forward onPause,
 * onResume, onPageChange and onDestroy to them. The host activity is held weakly, and once it has
 * been collected getView returns null.
 */
package ru.melsatix.android.controller.adapters.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdCross;
import ru.melsatix.android.model.ads.AdKind;
import ru.melsatix.android.model.banner.AdBanner;
import ru.melsatix.android.model.utils.BannerUtils;
import ru.melsatix.android.view.content.ads.AdCrossView;
import ru.melsatix.android.view.content.ads.AdView;

public class AdListAdapter extends BaseAdapter
{
    /**
     * Held weakly so the adapter does not keep the activity alive; every use reads it again.
     */
    private final WeakReference<MainActivity> weakMainActivity;
    private final AdView.PageType pageType;
    /**
     * Check marks by list position. It is public so callers can read or replace it, and its length
     * may differ from the list size (see the constructor).
     */
    public boolean[] checkedAds;
    private final boolean showCheckbox;
    private final List<AdAbstract> adsList;
    /**
     * Running tasks, passed to every AdView created here.
     */
    private final Set<AsyncTask> tasks;
    private final boolean isShowViewed;
    /**
     * Banners whose views getView built, in creation order. clearBanners swaps the reference to an
     * empty set so that later additions go to a fresh set while the old one is destroyed.
     */
    private AtomicReference<LinkedHashSet<AdBanner>> banners = new AtomicReference<>(new LinkedHashSet<AdBanner>());

    /**
     * onPageChange destroys the registered banners only when more than this many are held.
     */
    private static final int BANNERS_MAX_COUNT = 6;

    /**
     * Адаптер виджета списка, в котором отображаются объявления
     *  @param weakMainActivity вызвавший {@link MainActivity}, хранится через {@link WeakReference}
     * @param adsList список объявлений
     * @param pageType тип страницы
     * @param tasks запущенные {@link AsyncTask}
     * @param showCheckbox нужно ли показывать checkbox у объявлений в {@link android.widget.ListView}
     * @param isShowViewed передаётся в {@link AdView} для отображения уже просмотренных объявлений
     * @param checkedAds массив отмеченных (включена галка) объявлений
     */
    public AdListAdapter(MainActivity weakMainActivity,
                         List<AdAbstract> adsList,
                         AdView.PageType pageType,
                         Set<AsyncTask> tasks,
                         boolean showCheckbox,
                         boolean isShowViewed,
                         boolean[] checkedAds)
    {
        this.weakMainActivity = new WeakReference<MainActivity>(weakMainActivity);

        this.adsList = adsList;
        this.showCheckbox = showCheckbox;
        this.pageType = pageType;

        this.tasks = tasks;

        // A passed array is stored by reference, so when it is kept, marks set through the adapter
        // are visible to the caller.
        this.checkedAds = checkedAds;
        this.isShowViewed = isShowViewed;

        // если переданный массив отметок не соответствует списку, создаём новый
        if (null == adsList || adsList.isEmpty())
        {
            // An empty or null list gets a zero-length array, whatever was passed in.
            this.checkedAds = new boolean[0];
        }
        else if (null == checkedAds
                || 0 == checkedAds.length
                || checkedAds.length != adsList.size())
        {
            // A missing array, or one whose length differs from the list size, is replaced by 300
            // unchecked entries rather than one sized to the list. For example, 20 ads with a
            // 15-entry array give 300 false values, while a 20-entry array is kept as it is.
            this.checkedAds = new boolean[300];
        }
    }

    @Override
    public int getCount()
    {
        return adsList != null ? adsList.size() : 0;
    }

    @Override
    public AdAbstract getItem(int position)
    {
        // Returns null instead of throwing for a null or empty list or an out-of-range position.
        if (null != adsList && !adsList.isEmpty() && position >= 0 && position < adsList.size())
        {
            return adsList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        AdAbstract ad = getItem(position);

        // Only regular Ad items carry an id; banners, cross ads and missing positions all report
        // -1.
        if (null != ad && ad instanceof Ad)
        {
            return ((Ad) ad).id;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Создаёт view элемента списка: баннер, кросс-объявление или обычное объявление
     * с учётом флага isChecked для чекбокса.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Without the activity there is no context to build views with, so no view is produced.
        if (null == weakMainActivity.get())
        {
            return null;
        }

        Context context = weakMainActivity.get();

        // Positions past the end of checkedAds count as unchecked, so a 300-entry array covers at
        // most 300 rows.
        boolean isChecked = (null != checkedAds
                && 0 <= position
                && position < checkedAds.length
                && checkedAds[position]);

        AdView adView = null;
        AdAbstract ad = getItem(position);

        if (convertView != null)
        {
            // AdView переиспользуется, прежнее содержимое очищается
            if (convertView instanceof AdView)
            {
                // A recycled AdView is cleared with destroy and kept in adView for the regular-ad
                // branch below; the banner and cross branches do not reuse it.
                adView = (AdView) convertView;
                adView.destroy();
            }

            // The drawing cache is dropped for any recycled view, whether it is an AdView or not.
            convertView.destroyDrawingCache();
        }

        if (AdKind.isBanner(ad.kind))
        {
            // Below Gingerbread banners are not shown, and an empty RelativeLayout fills the row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                return new RelativeLayout(context);
            }
            else
            {
                final AdBanner banner = (AdBanner) ad;

                // The banner view is created once and stored on the banner, so later calls for the
                // same banner return that view without registering it again.
                if (null == banner.view)
                {
                    banner.view = BannerUtils.getBannerView(context, banner);

                    if (null != banner.view)
                    {
                        try
                        {
                            // Registration lets the lifecycle methods reach this banner; the set
                            // ignores a banner it already holds.
                            banners.get().add(banner);
                        }
                        catch (Exception e)
                        {
                            Log.d("CAMELOID", "--- ADD BANNER EXCEPTION", e);
                            Report.sendExceptionReport("Add banner exception", e);
                            // On failure the banner is reported and destroyed, and an empty layout
                            // is shown in its place.
                            banner.destroy();
                            return new RelativeLayout(context);
                        }
                        return banner.view;
                    }
                    else
                    {
                        // No view could be built; banner.view stays null, so the next getView
                        // tries again.
                        return new RelativeLayout(context);
                    }
                }
                else
                {
                    return banner.view;
                }
            }
        }
        else if (ad.kind == AdKind.CROSS)
        {
            // Cross ads get a new view on every call.
            AdCrossView adCrossView = new AdCrossView(weakMainActivity.get());
            adCrossView.initView((AdCross) ad);
            return adCrossView;
        }
        else
        {
            if (null == adView)
            {
                adView = new AdView(weakMainActivity.get(), tasks, isShowViewed);
            }

            // The tag records the position the view now shows.
            adView.setTag(position);

            // Passes the position, its check state and this adapter to the view.
            adView.initView((Ad) ad, pageType, showCheckbox, position, isChecked, this);
            return adView;
        }
    }

    /**
     * Заменяет объявление ad1 в {@link AdListAdapter#adsList} на ad2.
     * Если ad1 в списке нет, ничего не делает.
     * @param ad1 объект типа {@link ru.melsatix.android.model.ads.Ad}
     * @param ad2 объект типа {@link ru.melsatix.android.model.ads.Ad}
     */
    public void updateAdInList(Ad ad1, Ad ad2)
    {
        // indexOf matches by equals, so only the first equal entry is replaced.
        int position = adsList.indexOf(ad1);

        // существует ли объявление в массиве объявлений, в адаптере
        if (0 <= position)
        {
            // notifyDataSetChanged is not called here, so visible rows keep their old content
            // until the list is redrawn.
            adsList.set(position, ad2);
        }
    }

    /**
     * Очищает, устанавливает новый массив, в зависимости от пустоты массива объявлений {@link AdListAdapter#adsList}
     */
    public void resetChecked()
    {
        // Same sizing as the constructor: 0 for an empty list, otherwise 300 unchecked entries.
        // All earlier marks are discarded.
        checkedAds = new boolean[(null == adsList || adsList.isEmpty()) ? 0 : 300];
    }

    @Override
    public String toString()
    {
        return "AdListAdapter{" +
                "pageType=" + pageType +
                ", showCheckbox=" + showCheckbox +
                ", checkedAds=" + Arrays.toString(checkedAds) +
                '}';
    }

    public void onPageChange()
    {
        LinkedHashSet<AdBanner> adBanners = banners.get();

        if (adBanners.size() > 0)
        {
            Log.d("CAMELOID", "--- ON PAGE CHANGE");

            try
            {
                // Banners are dropped only after more than BANNERS_MAX_COUNT have built up. With 7
                // registered, all 7 are destroyed; with 6, none are.
                if (adBanners.size() > BANNERS_MAX_COUNT)
                {
                    clearBanners();
                }
            }
            catch (Exception e)
            {
                // nothing to do
            }
        }
    }

    public void onPause()
    {
        LinkedHashSet<AdBanner> adBanners = banners.get();

        if (adBanners.size() > 0)
        {
            Log.d("CAMELOID", "--- BANNERS ON PAUSE");

            try
            {
                // Pauses the registered banners in creation order. An exception ends the loop,
                // leaving later banners unpaused, and is ignored.
                for (AdBanner banner : adBanners)
                {
                    banner.pause();
                }
            }
            catch (Exception e)
            {
                // nothing to do
            }
        }
    }

    public void onResume()
    {
        LinkedHashSet<AdBanner> adBanners = banners.get();

        if (adBanners.size() > 0)
        {
            Log.d("CAMELOID", "--- BANNERS ON RESUME");

            try
            {
                // Resumes in creation order, with the same early stop on an exception.
                for (AdBanner banner : adBanners)
                {
                    banner.resume();
                }
            }
            catch (Exception e)
            {
                // nothing to do
            }
        }
    }

    public void onDestroy()
    {
        // Destroys every registered banner regardless of how many there are.
        clearBanners();
    }

    private void clearBanners()
    {
        LinkedHashSet<AdBanner> adBanners = banners.get();

        if (adBanners.size() > 0)
        {
            Log.d("CAMELOID", "--- BANNERS ON DESTROY");

            try
            {
                // The empty set is installed before the old banners are destroyed, so banners
                // registered from this point go to the new set.
                banners.set(new LinkedHashSet<AdBanner>());

                for (AdBanner banner : adBanners)
                {
                    banner.destroy();
                }

                adBanners.clear();
            }
            catch (Exception e)
            {
                // Failures are logged and reported instead of being thrown.
                Log.d("CAMELOID", "--- CLEAR BANNERS EXCEPTION", e);
                Report.sendExceptionReport("Clear banners exception", e);
            }
        }
    }
}
