/*
 * Shows an ad's images full screen in a swipeable pager, with a strip of thumbnails and a tool
 * panel that holds the image signature and a save button. onCreate reads the image list and the
 * start index from the intent, and initPage links the two pagers. Selecting a big image scrolls to
 * and highlights its thumb, and touches on the thumb strip step through or jump the big pager.
 * Every touch, scroll or signature tap calls showThumbs, which shows the strip and panel and
 * restarts one 3-second timer task that hides them again on the UI thread.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.adapters.images.BigImagesAdapter;
import ru.melsatix.android.controller.adapters.images.ThumbsGalleryAdapter;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.utils.ImageUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.view.MyViewPager;
import ru.melsatix.android.view.PagerContainer;

public class AdImageViewActivity extends Activity {

	/**
	 * Delay in milliseconds between the latest showThumbs call and hiding the thumbnails and tool
	 * panel.
	 */
	private static final int THUMBS_SHOW_PERIOD_IN_MILLIS = 3000;

	private MyViewPager gallery;
	private ArrayList<AdImage> images;

	/**
	 * Tracks image loads started by BigImagesAdapter; the set is synchronized and is handed to
	 * TasksUtils.closeTasksList in onStop.
	 */
	private Set<AsyncTask> tasks;

	private ViewPager thumbs;
	private PagerContainer thumbsContainer;

	private Timer timer;
	/**
	 * The timer holds at most one pending hide task, because showThumbs cancels the previous one
	 * before it schedules a new one.
	 */
	private TimerTask hideThumbsTimerTask;
	private TextView signature;
	/**
	 * Whether the signature shows all its lines rather than two ellipsized ones; the signature
	 * click handler flips it.
	 */
	private boolean signatureExpanded;
	private ViewGroup toolPanel;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		/* hide notification bar capabilities */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.layout_ad_image);

		/* dim system bars and hide status bar where available */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}

		// If image loading is turned off in settings, the screen closes before the timer and views
		// are set up, which is why onDestroy checks timer for null.
		if (Settings.notLoadAdImages()) {
			//TODO show progress if images not loaded yet
			// show alert if loading disabled
			Toast.makeText(App.getContext(),
				R.string.loading_images_disabled_msg,
				Toast.LENGTH_LONG)
				.show();

			finish();
			return;
		}

		toolPanel = findViewById(R.id.page_ad_gallery_tool_panel);
		signature = toolPanel.findViewById(R.id.ad_image_signature);

		PagerContainer thumbsContainer = findViewById(R.id.ad_images_gallery_thumbs_container);
		this.thumbsContainer = thumbsContainer;
		thumbs = thumbsContainer.findViewById(R.id.ad_images_gallery_thumbs);
		// The image list arrives as a serializable ArrayList under a key taken from string
		// resources; a null or empty list finishes the activity below.
		images = (ArrayList<AdImage>)
			getIntent().getSerializableExtra(App.getContext().getString(R.string.images_extra_name));
		tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());

		timer = new Timer();

		if (images == null || images.isEmpty()) {
			finish();
			return;
		}

		initPage();
	}


	@Override
	protected void onStop() {
		super.onStop();

		TasksUtils.closeTasksList(tasks);
	}


	@Override
	protected void onDestroy() {
		// timer stays null when onCreate returned early, so it is cancelled only if it was
		// created; cancelling drops any pending hide task.
		if (timer != null) timer.cancel();
		super.onDestroy();
	}


	private void initPage() {
		int selectedImageNum = getIntent()
			.getIntExtra(App.getContext().getString(R.string.selected_extra_name), 0);
		// An out-of-range start index falls back to the first image; for example, index 7 with 5
		// images opens image 0.
		if (selectedImageNum < 0 || selectedImageNum >= images.size())
			selectedImageNum = 0;

		BigImagesAdapter adapter = new BigImagesAdapter(this, tasks, images);
		gallery = findViewById(R.id.ad_images_big_images);
		gallery.setAdapter(adapter);
		gallery.setPageMargin(10);
		gallery.setCurrentItem(selectedImageNum);
		gallery.setOnPageChangeListener(new ImageChangeListener());

		ThumbsGalleryAdapter thumbsAdapter = new ThumbsGalleryAdapter(this.images);
		thumbs.setAdapter(thumbsAdapter);
		// Keeping every thumb page alive lets findViewWithTag in onPageSelected reach the thumb
		// for any position, not just those near the current page.
		thumbs.setOffscreenPageLimit(images.size());
		thumbs.setPageMargin(10); //TODO set margin from resources
		thumbs.setCurrentItem(selectedImageNum);
		thumbs.setOnTouchListener(new ThumbsTouchListener());

		/* set image signature */
		String imgSignature = images.get(selectedImageNum).signature;
		// With an empty signature, the view keeps its layout state here; onPageSelected later
		// hides it and sets placeholder text.
		if (StringUtils.isNotEmpty(imgSignature)) {
			signature.setVisibility(View.VISIBLE);
			@SuppressWarnings("deprecation") Spanned spanned = Html.fromHtml(imgSignature);
			signature.setText(spanned);
		}

		/* click on signature to show full text */
		signature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the signature also restarts the hide timer, so the panel does not vanish
				// while it is being read.
				showThumbs();

				if (signatureExpanded) {
					signature.setMaxLines(2);
					signature.setEllipsize(TextUtils.TruncateAt.END);
					signatureExpanded = false;
				} else {
					// 1000 lines serves as no limit; collapsing goes back to two lines that end in
					// an ellipsis.
					signature.setMaxLines(1000);
					signature.setEllipsize(null);
					signatureExpanded = true;
				}
			}
		});

		View saveButton = findViewById(R.id.ad_image_tool_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves whichever image the big pager shows at the moment of the click.
				ImageUtils.saveImageOnDisc(images.get(gallery.getCurrentItem()));
			}
		});

		showThumbs();
	}


	private void showThumbs() {
		// Cancelling and purging first leaves only the new task on the timer, so the hide delay
		// always counts from the latest call.
		if (hideThumbsTimerTask != null) hideThumbsTimerTask.cancel();
		timer.purge();

		hideThumbsTimerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's background thread, so the view changes are posted
				// to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						thumbsContainer.setVisibility(View.INVISIBLE);
						toolPanel.setVisibility(View.INVISIBLE);
						if (hideThumbsTimerTask != null) hideThumbsTimerTask.cancel();
						timer.purge();
					}
				});
			}
		};
		thumbsContainer.setVisibility(View.VISIBLE);
		toolPanel.setVisibility(View.VISIBLE);
		timer.schedule(hideThumbsTimerTask, THUMBS_SHOW_PERIOD_IN_MILLIS);
	}


	private class ImageChangeListener implements ViewPager.OnPageChangeListener {

		private View lastSelectedImage;


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Fires repeatedly during a swipe, so the panel stays visible for the whole drag and
			// for 3 seconds after it.
			showThumbs();
		}

		@Override
		public void onPageSelected(int position) {
			/* set image signature */
			String imgSignature = images.get(position).signature;
			if (StringUtils.isNotEmpty(imgSignature)) {
				signature.setVisibility(View.VISIBLE);
				@SuppressWarnings("deprecation") Spanned spanned = Html.fromHtml(imgSignature);
				signature.setText(spanned);
			} else {
				signature.setVisibility(View.INVISIBLE);
				signature.setText(App.getContext().getString(R.string.image_have_not_signature_text));
			}

			/* scroll thumbs view */
			thumbs.setCurrentItem(position);

			/* highlight the selected thumb */
			View next = thumbs.findViewWithTag(position);
			// If the thumb view is not found, the old highlight and lastSelectedImage stay as they
			// are.
			if (next == null) return;

			next.setBackgroundColor(
				App.getContext().getResources().getColor(R.color.selected_background));

			if (lastSelectedImage != null)
				lastSelectedImage.setBackgroundColor(0);
			lastSelectedImage = next;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) showThumbs();
		}
	}


	/**
	 * Handles touches on the thumb strip itself: a drag steps the big pager one image for each
	 * minScrollLength travelled, and a tap shorter than maxClickScrollLength jumps to the tapped
	 * thumb.
	 */
	private class ThumbsTouchListener implements View.OnTouchListener {

		/** max scroll length to detect your touch as click */
		private final float maxClickScrollLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ActivityShowHelper.getMetrics());
		/** min scroll length to detect your scroll steps */
		private final float minScrollLength = App.getContext().getResources().getDimensionPixelSize(R.dimen.size_s);

		private float downX;


		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int action = motionEvent.getAction();
			float rawX = motionEvent.getRawX();

			if (action == MotionEvent.ACTION_DOWN) {
				showThumbs();
				downX = rawX;
			}

			/* touch move -> change images */
			else if (MotionEvent.ACTION_MOVE == action &&
					Math.abs(downX - rawX) > minScrollLength) {
				int current = gallery.getCurrentItem();

				// A finger moving left by more than minScrollLength advances to the next image,
				// and moving right goes back; both are kept within the list bounds. With
				// minScrollLength 20 px, a down at 300 and a move to 270 give 30 > 20, so image 2
				// becomes image 3 and downX becomes 270.
				if (downX - rawX > minScrollLength && current < images.size() - 1)
					gallery.setCurrentItem(current + 1);

				if (rawX - downX > minScrollLength && current > 0)
					gallery.setCurrentItem(current - 1);

				// Resetting the anchor makes each further minScrollLength of travel one more step,
				// and a later up event is measured from this last step point.
				downX = rawX;
			}

			/* touch up -> select image from thumbs */
			else if (MotionEvent.ACTION_UP == action &&
					Math.abs(downX - rawX) < maxClickScrollLength) {

				// Turns the raw screen x into the thumb pager's scrolled content coordinates by
				// shifting it by the pager's left edge and scroll offset, the same space that
				// child getLeft and getRight use.
				float x = thumbs.getScrollX() -
					(thumbs.getLeft() - motionEvent.getRawX());

				int count = thumbs.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = thumbs.getChildAt(i);
					if (child != null && child.getLeft() < x && child.getRight() > x) {
						try {
							// The child's tag is read as the image position; if it is not an
							// Integer, the cast throws and the failure is reported instead of
							// changing the image.
							gallery.setCurrentItem((Integer) child.getTag());
						} catch (Exception e) {
							Report.sendAnalyticsEvent("Error", "AdGalleryPage",
								"Thumb click - " + e.getClass() + " " + e.getCause());
							Report.sendExceptionReport(e);
						}
						return true;
					}
				}
			}

			// Consuming every event keeps the thumb pager from scrolling on its own; its position
			// follows the big pager through onPageSelected.
			return true;
		}
	}

}
