/*
 * Builds the full-size photo pages of an ad gallery on demand. Each page is a new GalleryImageView
 * given the set of load tasks supplied by the caller. The activity is held only weakly: once it
 * has been collected, no pages are created and video clicks do nothing. A video entry opens its
 * external link through an ACTION_VIEW intent.
 */
package ru.melsatix.android.controller.adapters.images;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.view.content.ads.GalleryImageView;

/**
 * Адаптер галереи полноразмерных фотографий
 * @see ru.melsatix.android.controller.fragments.ads.show.AdFragment
 */
public class BigImagesAdapter extends PagerAdapter {
    private final ArrayList<AdImage> images;
    private final WeakReference<Activity> weakActivity;
    /**
     * Shared with the caller and handed to every GalleryImageView this adapter creates.
     */
    private final Set<AsyncTask> tasks;

    public BigImagesAdapter(final Activity activity, final Set<AsyncTask> loadTasks, final ArrayList<AdImage> images) {
        weakActivity = new WeakReference<>(activity);
        tasks = loadTasks;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(final View v, final Object o) {
        return v.equals(o);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        // Once the activity has been collected, this returns null as the page key and adds no
        // view.
        if(weakActivity.get() == null){
            return null;
        }

        AdImage image = null;
        // An empty list or an out-of-range position leaves image null, but a page is still built
        // for that position.
        if(images != null && !images.isEmpty() && images.size() > position) {
            image = images.get(position);
        }

        final GalleryImageView view = new GalleryImageView(tasks, image, false);
        // Only a video entry whose view contains the big-image view gets a click handler. The
        // handler opens the external reference in any app that accepts ACTION_VIEW. Any exception,
        // such as ActivityNotFoundException when no app matches, is swallowed.
        if(image != null && image.isVideoExtRef() && view.findViewById(R.id.ad_image_big_image) != null){
            // Copied into a final local so the anonymous listener can capture it.
            final AdImage image1 = image;
            view.findViewById(R.id.ad_image_big_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Checked again at click time because the activity may have been collected
                    // after the page was built.
                    if(weakActivity.get() == null){
                        return;
                    }
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(image1.getExtRef()));

                        weakActivity.get().startActivity(intent);
                    } catch (final Exception ignored){
                        //no operations
                    }
                }
            });
        }

        // The page position is kept as the view's tag.
        view.setTag(position);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object)
    {
        if(container == null){
            return;
        }

        try {
            // With a page object, that view is removed. Without one, the child at the same index
            // is removed if it exists, which relies on child order matching page positions.
            if (object != null) {
                container.removeView((View) object);
            } else {
                if ((position >= 0) && (position < container.getChildCount())) {
                    container.removeViewAt(position);
                }
            }
        }catch(final NullPointerException e){
            Report.sendExceptionReport(e);
        }catch(final ClassCastException e){
            Report.sendExceptionReport(e);
        }
    }
}
