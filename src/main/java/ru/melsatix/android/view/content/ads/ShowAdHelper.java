/*
 * Static helpers for showing ads: a title followed by coloured tag labels parsed from JSON, and an
 * old/new price line. Also a TimerTask that cycles a marker ImageView through image URLs. The text
 * helpers return SpannableStringBuilders ready for a TextView. MarkerChanger loads each image on
 * the thread of the Handler it is given.
 */
package ru.melsatix.android.view.content.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.tags.PreviewTextTag;

public class ShowAdHelper {

    /**
     * Private so the class is used only through its static members.
     */
    private ShowAdHelper() {}

    public static SpannableStringBuilder getAdTagsString(CharSequence titleString, String tagsString) {

        JSONArray tags = null;
        try {
            if (StringUtils.isNotEmpty(tagsString)) {
                tags = new JSONArray(tagsString);
            }
        } catch (JSONException e) {
            Report.sendExceptionReport(e);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(titleString);

        if (tags != null && tags.length() > 0) {

            int tagsLength = tags.length();
            for (int i = 0; i < tagsLength; i++) {

                JSONObject tag = tags.optJSONObject(i);
                if (tag != null) {

                    SpannableStringBuilder tagBuilder = new SpannableStringBuilder();
                    tagBuilder.append(Html.fromHtml("&nbsp;" + tag.optString("name") + "&nbsp;"));
                    // The span is set before the trailing space is appended, and
                    // EXCLUSIVE_EXCLUSIVE keeps that space uncoloured.
                    tagBuilder.setSpan(new BackgroundColorSpan(Color.parseColor(tag.optString("color"))), 0, tagBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tagBuilder.append(" ");

                    // An empty title gets no leading space, so the first tag starts the text.
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(tagBuilder);

                }

            }
        }

        return builder;

    }

    /**
     * An empty new price gives an empty result; with no old price the new price is bold. With
     * both, a black struck-through old price comes first, then a space, then a bold red new price.
     */
    public static SpannableStringBuilder getOldPriceString(String oldPrice, String newPrice) {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (StringUtils.isNotEmpty(newPrice)) {
            if (StringUtils.isEmpty(oldPrice)) {
                builder.append(Html.fromHtml("<b>" + newPrice + "</b>"));
            } else {
                builder.append(Html.fromHtml("<previewText><font color='#000000'>" + oldPrice + "</font></previewText>", null, new PreviewTextTag()));
                // Covers only the old price, since the space and new price are appended after the
                // span is set.
                builder.setSpan(new StrikethroughSpan(), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(" ");
                builder.append(Html.fromHtml("<b><font color='#ff0000'>" + newPrice + "</font></b>"));
            }
        }

        return builder;
    }

    /**
     * Each timer run moves to the next URL and displays it in the image view via the Handler; a
     * load failure moves on again at once.
     */
    public static class MarkerChanger extends TimerTask {

        private final String[] urls;
        private final ImageView imageView;
        private final Handler handler;
        /**
         * Index of the URL last requested; it starts at 0 but the first change shows index 1, so
         * three URLs go 1, 2, 0, 1.
         */
        private int currentPosition;

        public MarkerChanger(String[] urls, ImageView markerImageView, Handler handler) {
            this.imageView = markerImageView;
            this.urls = urls;
            this.handler = handler;
            currentPosition = 0;
        }

        /**
         * Synchronized because the timer thread and failure callbacks both advance the index; urls
         * must be non-empty, as a zero length makes the modulo throw ArithmeticException.
         */
        public synchronized void changeImage() {
            currentPosition = (currentPosition + 1) % urls.length;
            // Captured now so the posted runnable loads the URL chosen here, even if the index
            // moves before it runs.
            final int position = currentPosition;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage(urls[position], imageView, new MarkerLoadingListener());
                }
            });
        }

        @Override
        public void run() {
            changeImage();
        }

        private class MarkerLoadingListener implements ImageLoadingListener {

            @Override
            public void onLoadingCancelled(String url, View vIew) {}

            @Override
            public void onLoadingComplete(String url, View vIew, Bitmap bitmap) {}

            @Override
            public void onLoadingFailed(String url, View vIew, FailReason failReason) {

                // Skips straight to the next URL so one broken image does not leave the marker
                // stuck, then logs the failing URL.
                changeImage();

                Report.sendAnalyticsEvent("Error", "AdMarkerLoadingError", url);
            }

            @Override
            public void onLoadingStarted(String url, View vIew) {}

        }

    }

}
