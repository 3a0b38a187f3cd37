/*
 * View helpers that collect every descendant whose tag equals a given object, make a bitmap
 * background tile, and copy a view's drawing cache into a bitmap no larger than a requested size.
 * The screenshot method reports OutOfMemoryError and NullPointerException and returns null instead
 * of throwing them.
 */
package ru.melsatix.android.model.utils;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.android.model.Report;

@SuppressWarnings("deprecation")
public final class ViewUtils {

	/**
	 * Поиск View по тешу в иерархии view
	 * @param parent контейнер
	 * @param tag тэ
	 * @return списко View, если не найдено - создует список без деструктива. не возвращает
	 * {@code null}
	 */
	public static List<View> findViewWithTagRecursively(ViewGroup parent, Object tag) {
		List<View> views = new ArrayList<>(10);
		int childCount = parent.getChildCount();
		// Descendants are searched depth-first, and a group's own matches are added after those of
		// its children. The parent itself is never tested, and null child tags are skipped, so a
		// null tag argument matches nothing.
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(findViewWithTagRecursively((ViewGroup)child, tag));
			}
			Object childTag = child.getTag();
			if ((childTag != null) && (childTag.equals(tag))) {
				views.add(child);
			}
		}
		return views;
	}

	/**
	 * Заставляет BitmapDrawable установить флаги повтора
	 */
	public static void fixBackgroundRepeat(View view) {
		if (view == null) return;
		Drawable bg = view.getBackground();
		// Only BitmapDrawable backgrounds are changed; any other background, or none, is left
		// alone.
		if (bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable) bg;
			bmp.mutate(); // make sure that we aren't sharing state anymore
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public static Bitmap getViewScreenshot(View view, int width, int height) {
		try {
			view.setDrawingCacheEnabled(true);
			Bitmap drawingCache = view.getDrawingCache();
			// The copy is cropped to the smaller of the cache size and the requested size in each
			// dimension. For example, a 1080x1920 cache with a 500x500 request copies the 500x500
			// top-left region.
			Bitmap bitmap = Bitmap.createBitmap(drawingCache, 0, 0,
					drawingCache.getWidth() < width ? drawingCache.getWidth() : width,
					drawingCache.getHeight() < height ? drawingCache.getHeight() : height);
			view.setDrawingCacheEnabled(false);
			drawingCache.recycle();
			return bitmap;
		} catch (OutOfMemoryError e) {
			Report.sendExceptionReport(e);
		} catch (NullPointerException e) {
			Report.sendExceptionReport(e);
		} finally {
			// Runs on every path, so the drawing cache is switched off even after a caught error.
			if (view != null) view.setDrawingCacheEnabled(false);
		}

		// Reached only after one of the two caught errors.
		return null;
	}

	private ViewUtils() {
	}
}
