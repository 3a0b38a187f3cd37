/*
 * Application subclass that sets up the process when it starts: analytics, the image loader, crash
 * reporting, a background daemon, a WebView preload and the Retrofit client. It also serves as a
 * static registry for the application context and for lazily created ORMLite DAOs. onCreate stores
 * the context before any other setup, because the version lookups and other static helpers read
 * it. The Firebase, Metrica, disk cache, WebView and Retrofit steps each catch their own failures,
 * so one failing does not stop the rest. All DAO getters share one database helper, which
 * onTerminate releases together with the daemons and their scheduler.
 */
package ru.melsatix.android.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.melsatix.R;
import ru.melsatix.android.controller.web.WebViewManager;
import ru.melsatix.android.model.AppCookie;
import ru.melsatix.android.model.AppState;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.SavedFilter;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.notepad.NotepadLifeState;
import ru.melsatix.android.model.notepad.NotepadTransaction;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.ormlite.DatabaseHelper;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.retrofit.RetrofitManager;

public class App extends MultiDexApplication {

    /**
     * Obtained when the class is loaded, before onCreate runs, and shared through this public
     * static field.
     */
    public static AppState appState = AppState.getInstance();
    /**
     * Stays false unless the Metrica block in onCreate gets past activation; after that it mirrors
     * the analytics setting.
     */
    public static boolean yandexMetrikaEnabled = false;
    /**
     * Assigned in onCreate; the static helpers that read it depend on onCreate having run first.
     */
    private static Context context;

    /*DB Ormlite*/
    private static DatabaseHelper databaseHelper;

    /**
     * Each DAO is cached after the first lookup and fetched again whenever databaseHelper has been
     * cleared, so DAOs from a released helper are not handed out.
     */
    private static Dao<Ad, String> adsDao;
    private static Dao<AppCookie, Integer> cookiesDao;
    private static Dao<AdImage, Long> adImagesDao;
    private static Dao<User, Long> usersDao;
    private static Dao<AdsFilter, Long> filtersDao;
    private static Dao<SavedFilter, Long> savedFiltersDao;

    private static Dao<NotepadLifeState, Long> notepadLifeStatesDao;
    private static Dao<NotepadTransaction, Long> notepadTransactionDao;
    private static Dao<UserNotepad, Integer> userNotepadsDao;

    private static FirebaseAnalytics googleFirebaseAnalytics;

    /**
     * Filled by initDaemons and walked by onTerminate to cancel each daemon.
     */
    private static List<TasksUtils.PapaDaemon> daemons;

    /**
     * Three-thread pool shared by the daemons, created with the class and stopped only in
     * onTerminate.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    public static AtomicBoolean trwCached = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the steps below: getThisVersionName, getContext and the DAO getters all
        // read this static field.
        context = getApplicationContext();
        context.setTheme(R.style.AppTheme);
        try {
            googleFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Collection follows the user's analytics setting; if getInstance throws, the field
            // stays null and getGoogleFirebaseAnalytics returns null.
            googleFirebaseAnalytics.setAnalyticsCollectionEnabled(Settings.isAnalyticsEnable());
        } catch (Exception e) {
            Log.e("App","FirebaseAnalytics ERROR!",e);
        }

        // Starts the daemons before the analytics and image setup that follow.
        initDaemons();

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Read from manifest meta-data; if the app has no meta-data bundle this throws a
            // NullPointerException, which the catch below logs, leaving Metrica inactive.
            String apiKey = applicationInfo.metaData.getString("YANDEX_API_KEY");
            // The app version comes from getThisVersionName, which falls back to "empty" when the
            // package lookup fails.
            YandexMetricaConfig config = YandexMetricaConfig
                    .newConfigBuilder(apiKey)
                    .withCrashReporting(true)
                    .withNativeCrashReporting(true)
                    .withAppVersion(getThisVersionName())
                    .build();

            YandexMetrica.activate(getContext(), config);
            // Set only after activate returns, so an exception above leaves the flag false.
            yandexMetrikaEnabled = Settings.isAnalyticsEnable();
            YandexMetrica.enableActivityAutoTracking(this);
        } catch (Exception e) {
            Log.e("App","YandexMetrica ERROR!",e);
        }
        /* For CachedImages*/
        final File cacheDir = StorageUtils.getOwnCacheDirectory(context, "UniversalImageLoader/Cache");
        LruDiskCache liteCache = null;
        // True when the disk cache cannot be created; images are then cached in memory only, in
        // both the display options and the loader configuration.
        boolean faltByCacheBottleneck = false;
        try {
            liteCache = new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), Settings.MAX_DISC_CACHE_SIZE);
        } catch (IOException e) {
            Log.d("APP", "Error disk cache creation");
            faltByCacheBottleneck = true;
        }
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888 and drops alpha;
        // IN_SAMPLE_INT downsamples by integer factors while decoding.
        DisplayImageOptions imgConf = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_photo_image)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(!faltByCacheBottleneck)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // WeakMemoryCache holds bitmaps through weak references, so they can be reclaimed once
        // nothing else references them; loading runs on two threads.
        ImageLoaderConfiguration.Builder imgLdBuilder = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(imgConf)
                .memoryCache(new WeakMemoryCache())
                .writeDebugLogs()
                .threadPoolSize(2);

        if(!faltByCacheBottleneck){
            imgLdBuilder.diskCache(liteCache);
        }

            ImageLoaderConfiguration config = imgLdBuilder.build();

        // Configures the global ImageLoader singleton, which must be initialised before any image
        // is displayed.
        ImageLoader.getInstance().init(config);
        // Installed after the library setup above, so the new handler wraps whatever default
        // handler is in place at this point.
        initExceptionReporter();

        /* for SharedFilters */
        context.getSharedPreferences("shared_filters", 0).edit().clear().commit();

        // The Top Rubrics WebView preload runs only on API 17 and above, on AsyncTask's thread
        // pool rather than its serial executor, so it does not queue behind other tasks.
        if (Build.VERSION.SDK_INT >= 17) {
            new InitWVTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        try {
            // A failure here is reported instead of thrown, so onCreate still completes.
            initRetrofit();
        }
        catch (Exception e) {
            Report.sendExceptionReport("Init Retrofit problem.", e);
        }

    }

    private void initExceptionReporter() {
        // onCreate runs on the main thread, so this id identifies the UI thread for the handler.
        final long mainThreadID = Thread.currentThread().getId();
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept so the new one can pass crashes on to it.
        final Thread.UncaughtExceptionHandler newHandler = new AppUncaughtExceptionHandler(mainThreadID, oldHandler);
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
    }

    public void initRetrofit() {
        RetrofitManager
                .getInstance()
                .init();
    }

    /**
     * Static nested class, so the task keeps no reference to the App instance; load errors are
     * reported and no result is produced.
     */
    private static class InitWVTask extends AsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                WebViewManager.getInstance().loadTopRubricWidget();
            } catch (Exception e) {
                Report.sendExceptionReport("Top Rubrics WebView load error.", e);
            }
            return null;
        }
    }

    /**
     * Builds the daemon list, which holds the notepad update daemon, and starts each daemon on the
     * shared scheduler.
     */
    static void initDaemons(){
        daemons = new ArrayList<>();
        daemons.add(new TasksUtils.UpdateNotepadDaemon(scheduler));

        for(TasksUtils.PapaDaemon daemon: daemons){
            daemon.start(0);
        }
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so this cleanup cannot be relied on.
     */
    @Override
    public void onTerminate() {
        // Releases the shared ORMLite helper and clears the field, so later DAO getters obtain a
        // fresh helper and fresh DAOs.
        OpenHelperManager.releaseHelper();
        databaseHelper = null;

        for(TasksUtils.PapaDaemon daemon: daemons){
            // Daemons are cancelled first; then shutdownNow interrupts the pool's running threads
            // and drops queued tasks.
            daemon.cancel(true);
        }
        scheduler.shutdownNow();

        super.onTerminate();
    }

    public static Context getContext() {
        return context;
    }

    public static int getThisVersionCode() {
        Context ctx = getContext();
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Returns -1 when the lookup fails, after reporting the exception.
            return pInfo.versionCode;
        } catch (Exception e) {
            Report.sendExceptionReport(e);
        }

        return -1;
    }

    public static String getThisVersionName() {
        Context ctx = getContext();
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            Report.sendExceptionReport(e);
        }
        // This fallback becomes the Metrica app version when the lookup fails.
        return "empty";
    }

    public static FirebaseAnalytics getGoogleFirebaseAnalytics(){
        return googleFirebaseAnalytics;
    }

    public static boolean isDebugMode() {
        // Reads the enableDebug boolean resource, which needs the context set in onCreate.
        return context.getResources().getBoolean(R.bool.enableDebug);
    }

    /* Ormlite*/
    private static DatabaseHelper getDatabaseHelper() {
        // Created on first use through OpenHelperManager and reused by all DAO getters until
        // onTerminate clears it.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    public static Dao<Ad, String> getAdsDao() {
        // Refetches when either the DAO or the helper is null, so after onTerminate the DAO comes
        // from a new helper; on SQLException the error is reported and the previous value,
        // possibly null, is returned.
        if (adsDao == null || databaseHelper == null) {
            try {
                adsDao = getDatabaseHelper().getAdsDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return adsDao;
    }

    public static Dao<AppCookie, Integer> getCookiesDao() {
        // Same lazy pattern as getAdsDao; cookies are keyed by Integer.
        if (cookiesDao == null || databaseHelper == null) {
            try {
                cookiesDao = getDatabaseHelper().getCookiesDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return cookiesDao;
    }

    public static Dao<AdImage, Long> getAdImagesDao() {
        if (adImagesDao == null || databaseHelper == null) {
            try {
                adImagesDao = getDatabaseHelper().getAdImagesDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return adImagesDao;
    }

    public static Dao<User, Long> getUsersDao() {
        // The helper method is getUserDao, singular, unlike this getter.
        if (usersDao == null || databaseHelper == null) {
            try {
                usersDao = getDatabaseHelper().getUserDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return usersDao;
    }


    public static Dao<SavedFilter, Long> getSavedFiltersDao() {
        if (savedFiltersDao == null || databaseHelper == null) {
            try {
                savedFiltersDao = getDatabaseHelper().getSavedFiltersDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return savedFiltersDao;
    }

    public static Dao<AdsFilter, Long> getFiltersDao() {
        if (filtersDao == null || databaseHelper == null) {
            try {
                filtersDao = getDatabaseHelper().getFiltersDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return filtersDao;
    }

    public static Dao<NotepadLifeState,Long> getNotepadLifeStatesDao() {
        if (notepadLifeStatesDao == null || databaseHelper == null) {
            try {
                notepadLifeStatesDao = getDatabaseHelper().getNotepadLifeStatesDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return notepadLifeStatesDao;
    }

    public static Dao<NotepadTransaction,Long> getNotepadTransactionDao() {
        if (notepadTransactionDao == null || databaseHelper == null) {
            try {
                notepadTransactionDao = getDatabaseHelper().getNotepadTransactionDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return notepadTransactionDao;
    }

    public static Dao<UserNotepad,Integer> getUserNotepadsDao(){
        // User notepads are keyed by Integer, unlike the Long keys of the other notepad DAOs.
        if (userNotepadsDao == null || databaseHelper == null) {
            try {
                userNotepadsDao = getDatabaseHelper().getUserNotepadsDao();
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
        return userNotepadsDao;
    }

}
