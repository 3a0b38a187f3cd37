/*
 * Pages through a fixed array of prebuilt GalleryImageView views. For each position the pager gets
 * that same view object back as the page key, and later passes it to destroyItem to be removed
 * from the container.
 */
package ru.melsatix.android.controller.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import ru.melsatix.android.view.content.ads.GalleryImageView;

public class AdPreviewGalleryAdapter extends PagerAdapter {
    private final GalleryImageView[] views;

    public AdPreviewGalleryAdapter(final GalleryImageView... views) {
        this.views = views;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A null entry is not added to the container but is still returned as the page key.
        if(views[position] != null) {
            container.addView(views[position]);
        }
        return views[position];
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object view) {
        container.removeView((View) view);

    }

    @Override
    public int getCount() {
        // The count is zero when the varargs array itself is null.
        return views == null ? 0 : views.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }
}
