/*
 * Collects helpers for background work tied to fragments. They cancel a collection of running
 * tasks and decide whether a fragment's activity can still take UI updates. They also provide a
 * self-rescheduling notepad sync on a ScheduledExecutorService, and AsyncTask subclasses for
 * version checks, quiet sync, image loading and pruning of old saved ads. The image tasks hold
 * their fragment weakly and call testPreAndPostCantRun before touching views, so a detached
 * fragment or finishing activity makes them skip the UI step. The daemon reschedules itself at the
 * end of every run, so one start keeps it running.
 */
package ru.melsatix.android.model.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;

public final class TasksUtils {

    /**
     * A null collection is ignored.
     */
    public static void closeTasksList(Collection<AsyncTask> tasksColl) {
        if (tasksColl == null) return;
        for (AsyncTask task : tasksColl) {
            // Only tasks in RUNNING state that are not yet cancelled get cancel(true), which may
            // interrupt their worker thread; PENDING and FINISHED tasks are left as they are.
            if (task != null && !task.isCancelled() && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
        }
    }

    /**
     * Returns true when UI work must be skipped. That happens for a null or detached fragment, a
     * missing activity, or a finishing activity. For example, a detached fragment returns true at
     * the isDetached check without looking at the activity.
     */
    public static boolean testPreAndPostCantRun(Fragment fragment) {
        final boolean CURRENTLY_CANT_RUN = true;
        final boolean CURRENTLY_CAN_RUN = false;

        if (fragment == null) return CURRENTLY_CANT_RUN;

        final boolean IS_DETACHED = fragment.isDetached();
        if (IS_DETACHED) return CURRENTLY_CANT_RUN;

        Activity activity = null;
        if (fragment instanceof MainFragment) {
            // For MainFragment the activity is read from its weak weakMainActivity reference
            // instead of getActivity.
            activity = ((MainFragment)fragment).weakMainActivity.get();
        } else {
            activity = fragment.getActivity();
        }
        boolean result = (activity==null || activity.isFinishing()) ? CURRENTLY_CANT_RUN : CURRENTLY_CAN_RUN;

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // D a e m o n    c l a s s e s.
    ///////////////////////////////////////////////////////////////////////////
    static public abstract class PapaDaemon implements Runnable {

        ////////////////////////////////////////////////////////////////////
        // M e m b e r s.
        ////////////////////////////////////////////////////////////////////
        protected final ScheduledExecutorService scheduler;
        /**
         * Handle of the most recently scheduled run; null until start is first called.
         */
        protected ScheduledFuture future;

        ////////////////////////////////////////////////////////////////////
        // C t r s    &   o b j e c t    m e t h o d s.
        ////////////////////////////////////////////////////////////////////
        public PapaDaemon(ScheduledExecutorService scheduler) {
            this.scheduler = scheduler;
        }

        /**
         * Any previously stored future is cancelled before scheduling, so the daemon keeps track
         * of only its latest schedule.
         */
        public final ScheduledFuture start(long delayMillis) {
            if (future != null) {
                future.cancel(true);
            }
            future = startDaemon(delayMillis);
            return future;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            // Delegates to the stored future, so start must have been called before this.
            final boolean result = future.cancel(mayInterruptIfRunning);
            return result;
        }

        ////////////////////////////////////////////////////////////////////
        // A b s t r a c t    P u b l i c    H e l p e r    M e t h o d s.
        ////////////////////////////////////////////////////////////////////
        abstract protected ScheduledFuture startDaemon(long delayMillis);
    }

    static public class UpdateNotepadDaemon extends PapaDaemon {
        public UpdateNotepadDaemon(ScheduledExecutorService scheduler) {
            super(scheduler);
        }
        /**
         * Schedules a single run; repetition comes only from run calling start again.
         */
        protected ScheduledFuture startDaemon(long delayMillis) {
            return scheduler.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
        }
        @Override
        public void run() {
            try {
                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                final String key = App.getContext().getString(R.string.setting_auto_sync_min_period);
                final String defValue = App.getContext().getString(R.string.setting_default_value_for_auto_sync_min_period);
                // The preference is stored as a string and parsed as milliseconds, matching the
                // scheduling unit. For example, "300000" syncs now and runs again in 300000 ms. A
                // non-numeric value throws NumberFormatException into the catch below.
                final long minPeriod = Long.parseLong(sharedPrefs.getString(key, defValue));

                // A period of zero or less disables syncing, but the daemon still rechecks the
                // setting every 600000 ms.
                if (minPeriod > 0) {
                    //================================ Sync notepad ======================================
                    NotepadUtils.updateNotepad();
                    Log.d("CAMELOID", "----------- updateNotepad Daemon " + toString());
                }
                // Без заданного периода перезапуск через 10 минут
                start(minPeriod > 0 ? minPeriod : 600000L);
            } catch (Throwable e) {
                // Parse errors and sync failures both land here; the daemon keeps going by
                // rescheduling itself.
                Report.sendExceptionReport("Update notepad daemon.", e);
                // После ошибки перезапуск через 10 минут
                start(600000L);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // C l a s s : C h e c k H a s U p d a t e s T a s k.
    ///////////////////////////////////////////////////////////////////////////
    public static class CheckHasUpdatesTask
            extends RecordedTask<Void, Void, ServerResponse>
    {
        @Override
        protected ServerResponse doInBackground(Void... nothings) {
            // The server request runs on the worker thread; subclasses handle the response through
            // postExecute.
            ServerResponse result = RequestsToServer.loadCurrentAppVersion();
            return result;
        }

        /**
         * Static helpers let subclasses compare the installed version code with the one parsed
         * from the server response.
         */
        protected static int getThisVersionCode() {
            return App.getThisVersionCode();
        }

        protected static int getCurrentVersionCode(ServerResponse answer) {
            final int result = HttpConnectionUtils.getCurrentVersionCode(answer);
            return result;
        }
    }

    public static class QuietSyncNotepadsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... obj) {
            Log.d("CAMELOID", "----------- updateNotepad Quiet " + this.toString());
            return NotepadUtils.updateNotepad();
        }
    }

    public static class LoadDrawableTask extends AsyncTask<String, Void, Drawable> {
        /**
         * The weak reference does not keep the fragment reachable while the download is pending.
         */
        private final WeakReference<MainFragment> weakFragment;
        /**
         * Fallback used when the download gives no drawable; null means nothing is shown in that
         * case.
         */
        private final Drawable localDrawable;
        private final TextView textView;
        /**
         * The short constructor passes 0 for both, which turns scaling off.
         */
        private final int width, height;
        private final boolean top, bottom, right, left;

        public LoadDrawableTask(TextView textView,
                                boolean top, boolean bottom, boolean right, boolean left,
                                MainFragment fragment) {
            this(textView, top, bottom, right, left, fragment, 0, 0, null);
        }

        public LoadDrawableTask(TextView textView,
                                boolean top, boolean bottom, boolean right, boolean left,
                                MainFragment fragment,
                                int width, int height, Drawable drawable) {
            this.textView = textView;
            this.top = top;
            this.bottom = bottom;
            this.right = right;
            this.left = left;
            this.width = width;
            this.height = height;
            localDrawable = drawable;
            weakFragment = new WeakReference<MainFragment>(fragment);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // Only the first parameter, the URL, is used; further parameters are ignored.
            if (params == null || params.length == 0) {
                return null;
            }

            return RequestsToServer.loadDrawableFromURL(params[0]);
        }

        @Override
        public void onPostExecute(Drawable drawable) {
            if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
            // Without a downloaded drawable or a fallback, the TextView is left unchanged.
            if (drawable == null) {
                if (localDrawable != null) {
                    drawable = localDrawable;
                } else {
                    return;
                }
            }

            try {
                // Scaling happens only when both sizes are positive. It casts to BitmapDrawable,
                // and any ClassCastException is caught and reported below.
                if (width > 0 && height > 0) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    drawable = new BitmapDrawable(
                            textView.getResources(),
                            Bitmap.createScaledBitmap(bitmap, width, height, true)
                    );
                }
                // The same drawable instance goes on every side whose flag is true; the platform
                // method takes left, top, right, bottom in that order.
                textView.setCompoundDrawablesWithIntrinsicBounds(left ? drawable : null,
                        top ? drawable : null,
                        right ? drawable : null,
                        bottom ? drawable : null);
            } catch (Throwable e) {
                Report.sendExceptionReport(e);
            }
        }

        @Override
        public String toString() {
            return "LoadDrawableTask{" +
                    "textView=" + textView +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    ", right=" + right +
                    ", left=" + left +
                    '}';
        }
    }

    public static class LoadImageByIdTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set from the second parameter on the worker thread and read in onPostExecute.
         */
        private String onlineVideoCode = null;
        private final ImageView imageView;
        private final ProgressBar progressBar;
        private final WeakReference<MainFragment> weakFragment;
        private final WeakReference<? extends Activity> weakActivity;

        public LoadImageByIdTask(ImageView imageView, ProgressBar progressBar, MainFragment fragment) {
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.weakFragment = new WeakReference<MainFragment>(fragment);
            // The fragment must be non-null, since its weakMainActivity field is read directly.
            this.weakActivity = fragment.weakMainActivity;
        }

        @Override
        protected void onPreExecute() {
            // While loading, the progress bar is shown and the image hidden, but only when both
            // views exist and the UI is still usable.
            if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
            if (weakActivity != null && weakActivity.get() != null && weakActivity.get().isFinishing()) {
                return;
            }
            if (progressBar != null && imageView != null) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (params == null || params.length == 0) {
                return null;
            }

            // A second parameter marks the image as a video preview. For example, execute(url,
            // "abc") overlays the play image through ImageUtils, while execute(url) shows the
            // plain bitmap.
            if (params.length > 1) {
                onlineVideoCode = params[1];
            }

            return RequestsToServer.loadImageFromURL(params[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (TasksUtils.testPreAndPostCantRun(weakFragment.get())) return;
            if (weakActivity != null && weakActivity.get() != null && weakActivity.get().isFinishing()) {
                return;
            }

            if (imageView == null) return;

            // A null bitmap keeps the previous image, but the visibility swap below still runs.
            if (bitmap != null) {
                try {
                    Bitmap photoBitmap = bitmap;
                    if (StringUtils.isNotEmpty(onlineVideoCode)) {
                        photoBitmap = ImageUtils.combineWithPlayImage(bitmap);
                    }
                    imageView.setImageBitmap(photoBitmap);
                } catch (Throwable e) {
                    Report.sendExceptionReport(e);
                }
            }

            // Reverses the onPreExecute swap; imageView is known to be non-null here from the
            // check above.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public String toString() {
            return "LoadImageByIdTask{" +
                    "imageView=" + imageView +
                    '}';
        }
    }

    private TasksUtils() {
    }

    public static class RemoveOldSavedAdsTask extends RecordedTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothings) {
            // Runs as a RecordedTask, so the deletion can be tracked in a task set and cancelled
            // with others.
            DatabaseUtils.deleteOldSavedAds();
            return null;
        }

    }
}
