/*
 * Builds small square thumbnail pages for an ad gallery, one per AdImage, and loads each preview
 * URL through the shared Universal Image Loader instance. When settings turn ad images off, pages
 * are hidden empty views. destroyItem removes a page and releases its bitmap.
 */
package ru.melsatix.android.controller.adapters.images;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.AdImage;

/**
 * Адаптер галереи эскизов фотографий
 * @see ru.melsatix.android.controller.fragments.ads.show.AdFragment
 */
public class ThumbsGalleryAdapter extends PagerAdapter {
    private final ArrayList<AdImage> images;

    public ThumbsGalleryAdapter(final ArrayList<AdImage> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public boolean isViewFromObject(final View v, final Object o) {
        return v.equals(o);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final ImageView view = new ImageView(App.getContext());
        // When images are turned off, and also for a null image, the view is returned as the page
        // key without being added to the container.
        if(Settings.notLoadAdImages()){
            view.setVisibility(ImageView.GONE);
            return view;
        }
        view.setVisibility(ImageView.VISIBLE);
        final AdImage image = this.images.get(position);
        if(image == null) {
            return view;
        }
        // Width and height both equal the size_xs dimension in pixels, and center crop fills that
        // square by cutting off any overflow.
        final int size = App.getContext().getResources().getDimensionPixelSize(R.dimen.size_xs);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        view.setLayoutParams(params);
        // The padding is 3 raw pixels and is not scaled by screen density.
        view.setPadding(3, 3, 3, 3);
        view.setTag(position);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(image.previewUrl, view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        try{
            // Setting a null bitmap after removal drops the view's reference to the loaded image.
            // A page object that is not an ImageView is reported rather than thrown.
            final View view = (View) object;
            container.removeView(view);
            view.destroyDrawingCache();
            ((ImageView) view).setImageBitmap(null);
        }catch(final ClassCastException e){
            Report.sendExceptionReport(e);
        }
    }
}
