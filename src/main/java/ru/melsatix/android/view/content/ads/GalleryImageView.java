/*
 * A gallery cell that loads one ad image by its large-file URL and switches between a progress
 * bar, error text and the picture. initView inflates a preview or full layout, then hides
 * everything when ad images are off, shows the error text for a null image, or starts ImageLoader
 * with PreviewImageLoaderListener. On completion, in preview mode, the listener resizes the
 * ImageView through getSize. It also shows a video mark when the image refers to an external
 * video, and removeFromMemory releases the image reference, bitmaps and text.
 */
package ru.melsatix.android.view.content.ads;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.content.LinearLayoutWithTasks;

public class GalleryImageView extends LinearLayoutWithTasks {
	/**
	 * Indices into the two-element array returned by getSize.
	 */
	public static final int SIZE_VALUE_INDEX_WIDTH = 0;
	public static final int SIZE_VALUE_INDEX_HEIGHT = 1;
	private TextView textView;
	public ImageView imageView;
	public ImageView imageMark;
	private ProgressBar progressBar;
	public AdImage image;
	private final boolean preview;




	/**
	 * The task set goes to LinearLayoutWithTasks; preview selects the layout and whether a loaded
	 * image is resized.
	 */
	public GalleryImageView(Set<AsyncTask> asyncTaskHashSet, AdImage adImage, boolean preview) {
		super(asyncTaskHashSet);
		this.image = adImage;
		this.preview = preview;
		initView();
	}

	private void initView() {
		inflate(
				App.getContext(),
                preview ? R.layout.view_ad_preview_gallery_image : R.layout.view_ad_gallery_image,
				GalleryImageView.this
		);

		textView = (TextView)findViewById(R.id.ad_image_text);
		imageView = (ImageView)findViewById(R.id.ad_image_big_image);
		imageMark = (ImageView)findViewById(R.id.ad_image_mark);
		progressBar = (ProgressBar)findViewById(R.id.ad_image_progress);

		if (Settings.notLoadAdImages()) {
			textView.setVisibility(GONE);
			imageView.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			return;
		}

		progressBar.setVisibility(VISIBLE);
		// Checked after the settings test, so with images off a null image shows nothing rather
		// than the error text.
		if (image == null) {
			showErrorText();
			return;
		}
		ImageLoader.getInstance().displayImage(
				image.bigFileUrl,
				imageView,
		        new PreviewImageLoaderListener()
		);
	}

	private void setImageVisible() {
		textView.setVisibility(GONE);
		progressBar.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
	}

	private void showErrorText() {
		textView.setText(R.string.image_loading_error_msg);
		progressBar.setVisibility(GONE);
		imageView.setVisibility(GONE);
		textView.setVisibility(VISIBLE);
	}



	public void removeFromMemory() {
		// Clearing image also makes a later onLoadingComplete skip the video mark.
		image = null;
		if (progressBar != null) {
			progressBar.destroyDrawingCache();
		}
		if (imageView != null) {
			imageView.destroyDrawingCache();
			imageView.setImageBitmap(null);
		}
		if (textView != null) {
			textView.destroyDrawingCache();
			textView.setText("");
		}
		if (imageMark != null) {
			imageMark.destroyDrawingCache();
			imageMark.setImageBitmap(null);
		}
	}



	private class PreviewImageLoaderListener implements ImageLoadingListener {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar.setVisibility(VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// On out-of-memory the loader's whole memory cache is emptied before the error text is
			// shown.
			if (FailReason.FailType.OUT_OF_MEMORY == failReason.getType()) {
				ImageLoader.getInstance().getMemoryCache().clear();
			}
			showErrorText();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (preview) {
				int[] size = null;
				// The returned size keeps the bitmap's aspect ratio.
				size = getSize(loadedImage.getWidth(), loadedImage.getHeight());

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
				params.width = size[SIZE_VALUE_INDEX_WIDTH];
				params.height = size[SIZE_VALUE_INDEX_HEIGHT];
				params.gravity = Gravity.CENTER_VERTICAL;
				imageView.setLayoutParams(params);
			}
			if (
					imageMark != null
					&&
					image != null
                    )
            {
				if (image.isVideoExtRef()) {
					imageMark.setImageDrawable(
							ContextCompat.getDrawable(
								App.getContext(),
								R.drawable.video_big_icon
					        )
					);
					imageMark.setVisibility(VISIBLE);
				} else {
					imageMark.setVisibility(GONE);
				}
			}
			// Shown last, after any resize and mark change.
			setImageVisible();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			progressBar.setVisibility(GONE);
		}
	}



	/**
	 * Fits a w x h image height first: height is capped at 400dp and at the screen height minus
	 * two action-bar heights, and width follows the ratio. If that width exceeds the content width
	 * less seven inner paddings, width is capped instead and height is recomputed. Example:
	 * available height 800 and a 400x200 image give width 1600; with maxWidth 1000 the result is
	 * 1000 x 500.
	 */
	private static int[] getSize(int w, int h)
	{
		int[] size = new int[2];

		final int availableHeight = Math.min(
				// Ограничение по высоте
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						400,
						ActivityShowHelper.getMetrics()
				),
				// Фактическое максимально допустимое значение
				ActivityShowHelper.getMetrics().heightPixels
				- 2 * ViewShowHelper.ACTIONBAR_HEIGHT
		);
		final int availableWidth = (int) (
				(float) availableHeight
				/
				(float) h
				*
				(float) w
		);
		final int maxWidth = ActivityShowHelper.getContentWidth()
							-
							7 * ViewShowHelper.IN_PADDING;
		if (availableWidth <= maxWidth) {
			// По высоте проходим
			size[SIZE_VALUE_INDEX_HEIGHT] = availableHeight;
			size[SIZE_VALUE_INDEX_WIDTH] = availableWidth;
		} else {
			// По ширине проходим
			size[SIZE_VALUE_INDEX_WIDTH] = maxWidth;
			size[SIZE_VALUE_INDEX_HEIGHT] = (int) (
					(float) h
					*
					(
							(float)maxWidth
							/
							(float) w
					)
			);
		}

		return size;
	}
}
