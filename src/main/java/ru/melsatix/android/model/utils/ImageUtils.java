/*
 * Saves a remote ad image to the device gallery through the shared image loader, using a static
 * flag so a new save is ignored while one is pending, and reports the outcome with a toast.
 * Bitmaps from a content Uri are decoded in two passes: first only the bounds are read to pick a
 * sample size, then the pixels are decoded at that reduced scale. Other helpers draw the small
 * video icon centred on a copy of a bitmap and create a uniquely named jpg file in the app's
 * external pictures folder. The nested listener hides the image and shows progress views while a
 * load runs, then reverses that when the load ends.
 */
package ru.melsatix.android.model.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.annimon.stream.function.Consumer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.AdImage;

/** Набор вспомогательных методов для работы с изображениями */
public final class ImageUtils {

    private ImageUtils() {
        //empty
    }

    /**
     * Set before a load starts and cleared in each terminal callback (failed, completed,
     * cancelled); while it is true, saveImageOnDisc returns at once.
     */
    private static boolean savingImage;

    /**
     * Метод сохраняет изображение, расположенное в интернете, в память телефона
     * @param image изображение объявления
     */
    public static void saveImageOnDisc(final AdImage image) {
        // Returns silently, with no toast, if a save is already pending or ad image loading is
        // turned off in the settings.
        if (savingImage || Settings.notLoadAdImages()) return;
        savingImage = true;
        ImageLoader.getInstance().loadImage(image.bigFileUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                savingImage = false;
                showSavingResult(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                savingImage = false;
                try {
                    // insertImage returns the new gallery entry's URI as a string, or null if
                    // inserting fails; a null or empty result is reported as a failed save.
                    String url = MediaStore.Images.Media.insertImage(App.getContext().getContentResolver(),
                            bitmap, null, image.signature);
                    showSavingResult(!StringUtils.isEmpty(url));
                } catch (NullPointerException e) {
                    Report.sendExceptionReport(e);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                savingImage = false;
                showSavingResult(false);
            }
        });
    }

    /**
     * Метод для отображения результата попытки сохранения файла изображения
     * @param result результат попытки сохранения
     */
    private static void showSavingResult(boolean result) {
        Toast.makeText(App.getContext(), App.getContext().getString(result ?
                R.string.image_save_success_msg : R.string.image_save_error_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Метод рассчитывает масштабирование для рисунка
     * @param options опции
     * @param reqWidth желаемая ширина
     * @param reqHeight желаемая высота
     * @return коэффициент уменьшения масштаба
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Each axis gives the rounded ratio of source size to requested size, or 0 if that size
        // was not requested; the larger one wins. Example: a 1000x600 source with 300x300
        // requested gives round(3.33)=3 and round(2.0)=2, so 3 is returned.
        final float widthSampleSize = reqWidth > 0 ? Math.max(0, Math.round((float) options.outWidth / (float) reqWidth)) : 0;
        final float heightSampleSize = reqHeight > 0 ? Math.max(0, Math.round((float) options.outHeight / (float) reqHeight)) : 0;
        return widthSampleSize > heightSampleSize ? Math.round(widthSampleSize) : Math.round(heightSampleSize);
    }

    /**
     * Метод возвращает Bitmap из указанного Uri по ссылке на ресурс.
     * @param imageUri ссылка на ресурс
     * @param reqWidth требуемая ширина
     * @param reqHeight требуемая высота
     * @return Bitmap из указанного Uri
     */
    public static Bitmap getBitmapFromUri(Uri imageUri, int reqWidth, int reqHeight) {
        if (imageUri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // allocates no pixels; this consumes the stream, so a second stream is opened for the
            // real decode.
            options.inJustDecodeBounds = true;
            InputStream is = App.getContext().getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            // The sample size is computed only when at least one dimension is requested; otherwise
            // inSampleSize keeps its default and the image decodes at full size.
            if (reqWidth > 0 || reqHeight > 0) options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inScaled = true;
            is = App.getContext().getContentResolver().openInputStream(imageUri);
            try {
                // The finally block closes the second stream even if decoding throws; any
                // Throwable, including running out of memory, is reported and turned into a null
                // result.
                return BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
            return null;
        }
    }

    /**
     * Метод для совмещения изображения с пиктограммой "воспроизведения"
     * @param bitmap исходное изображение
     * @return новое изображение с пиктограммой по центру
     */
    public static Bitmap combineWithPlayImage(Bitmap bitmap) {
        Bitmap button = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.video_small_icon);
        Bitmap.Config configBg = bitmap.getConfig();
        // Draws into a new bitmap of the same size and config, so the caller's bitmap is left
        // unchanged and a copy is returned.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), configBg);
        Canvas canvas = new Canvas(bmOverlay);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap, matrix, null);
        // The subtraction and halving are done in integers before widening to float. Example: a
        // 200x100 bitmap with a 48x48 icon gives offsets 76 and 26.
        float leftOffset = (bitmap.getWidth() - button.getWidth()) / 2;
        float topOffset = (bitmap.getHeight()- button.getHeight()) / 2;
        // The icon is drawn only when it is strictly smaller than the bitmap on both axes;
        // otherwise a plain copy is returned.
        if(leftOffset > 0 && topOffset > 0) {
            canvas.drawBitmap(button, leftOffset, topOffset, null);
        }
        return bmOverlay;
    }

    public static File createImageFile() throws IOException {
        File storageDir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random digits between the prefix and the ".jpg" suffix; if
        // getExternalFilesDir returns null, the file is created in the default temporary
        // directory.
        return File.createTempFile("img_" + System.currentTimeMillis(), ".jpg", storageDir);
    }

    /**
     * Any of the views may be null and is then skipped. INVISIBLE, unlike GONE, keeps the image
     * view's layout space while it loads.
     */
    public static class BaseImageLoadingListener implements ImageLoadingListener {
        private final ProgressBar imageDownloadProgress;
        private final LinearLayout imageDownloadProgressLayout;
        private final ImageView imageView;
        private final LinearLayout imageMarkLayout;
        private final ImageView imageMark;
        private final Consumer<Bitmap> afterLoadingComplete;

        /**
         * Leaves the mark views and the completion callback null, so only progress and image
         * visibility are handled.
         */
        public BaseImageLoadingListener(ProgressBar imageDownloadProgress, LinearLayout imageDownloadProgressLayout, ImageView imageView) {
            this(imageDownloadProgress, imageDownloadProgressLayout, imageView, null, null, null);
        }

        public BaseImageLoadingListener(ProgressBar imageDownloadProgress, LinearLayout imageDownloadProgressLayout,
                                        ImageView imageView, LinearLayout imageMarkLayout, ImageView imageMark, Consumer<Bitmap> afterLoadingComplete) {
            this.imageDownloadProgress = imageDownloadProgress;
            this.imageDownloadProgressLayout = imageDownloadProgressLayout;
            this.imageView = imageView;
            this.imageMarkLayout = imageMarkLayout;
            this.imageMark = imageMark;
            this.afterLoadingComplete = afterLoadingComplete;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (imageDownloadProgress != null) imageDownloadProgress.setVisibility(View.VISIBLE);
            if (imageDownloadProgressLayout != null) imageDownloadProgressLayout.setVisibility(View.VISIBLE);
            if (imageView != null) imageView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            showImage();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The callback runs before showImage, so whatever it changes is already in place when
            // the image view becomes visible.
            if(afterLoadingComplete != null) afterLoadingComplete.accept(loadedImage);
            showImage();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            showImage();
        }

        /**
         * Called on success, failure and cancellation alike, so the mark views are shown even when
         * no image was loaded.
         */
        public void showImage(){
            if (imageDownloadProgress != null) imageDownloadProgress.setVisibility(View.INVISIBLE);
            if (imageDownloadProgressLayout != null) imageDownloadProgressLayout.setVisibility(View.INVISIBLE);
            if (imageView != null) imageView.setVisibility(View.VISIBLE);
            if (imageMark != null) imageMark.setVisibility(View.VISIBLE);
            if (imageMarkLayout != null) {
                imageMarkLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
