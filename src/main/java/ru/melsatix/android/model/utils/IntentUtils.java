/*
 * Checks whether the device can handle a given intent, whether Google Play Services or the Google
 * Maps app is present, opens market pages, and builds one explicit send intent per matching app.
 * Lookup and start failures are reported through Report. Where the user should know about a
 * failure, it is shown as a short Toast instead of being thrown. Every method except
 * checkAndStartIntent uses the application context from App. The market URI constants at the end
 * are the values meant for showAppInMarket.
 */
package ru.melsatix.android.model.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;

@SuppressWarnings("ConstantConditions")
public final class IntentUtils {

    //Методы

    private IntentUtils() {
    }

    /**
     * Проверяет доступность намеринии.
     *
     * @param intent проверяемый интент
     * @return true, если в системе присутствоует приложение, поддерживающее данный интент
     */
    public static boolean isIntentAvailable(Intent intent) {
        boolean result;
        try {
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
            // ones an implicit startActivity can resolve to.
            result = !App.getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        } catch (Throwable e) {
            // Any throwable, including one caused by a null intent, is reported and treated as
            // "not available" rather than propagated.
            Report.sendExceptionReport(e);
            result = false;
        }
        return result;
    }

    public static boolean isGooglePlayServicesNotInstalled() {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
        // Every code other than SUCCESS counts as not installed, so services that are present but
        // need an update or are disabled also give true.
        return code != ConnectionResult.SUCCESS;
    }

    public static boolean isGoogleMapsNotInstalled() {
        try {
            // The returned info is discarded; only whether the lookup throws NameNotFoundException
            // matters.
            App.getContext().getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE, 0);
            return false;
        } catch(PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void showCameloidAppInMarket() {
        showAppInMarket(CAMELOID_APP_ID);
    }

    public static void showAppInMarket(final String marketID) {
        // A null or empty ID is rejected here, so it never reaches Uri.parse.
        if (StringUtils.isEmpty(marketID)) {
            throw new NullPointerException("Идентификатор приложения не может быть пустым или null");
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
            // context, not an activity; NO_HISTORY keeps the market screen off the back stack once
            // the user leaves it.
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    .setData(Uri.parse(marketID));
            App.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler for the URI is caught and turned into a toast; other
            // exceptions from startActivity propagate to the caller.
            Report.sendExceptionReport(e);
            Toast.makeText(
                    App.getContext(),
                    App.getContext().getString(R.string.google_play_app_not_found_msg),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     *
     * @param type тип передаваемых дынных
     * @param mapLink ссылка, передаваемая в дополнительных полях "url" и "link"
     * @return карту намерений и соответствующих им активностей
     */
    public static Map<Intent, ResolveInfo> getIntentForMIMETypeSend(
            String type, String title, String text, String streamName, String mapLink) {
        // Keys are the built intents and values the activities they target; an empty map, never
        // null, is returned when nothing handles the MIME type.
        Map<Intent, ResolveInfo> ris = new HashMap<Intent, ResolveInfo>();
        Intent i = new Intent(Intent.ACTION_SEND).setType(type);
        List<ResolveInfo> availableActivity =
                App.getContext().getPackageManager().queryIntentActivities(i, 0);
        if (availableActivity.isEmpty()) {
            return ris;
        }

        for (ResolveInfo resolveInfo : availableActivity) {
            String packageName = resolveInfo.activityInfo.packageName;
            // A fresh intent per activity carries the same extras, and setPackage pins it to that
            // activity's package, so two activities from one package give two intents with the
            // same package target.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // EXTRA_STREAM is added only for a non-empty name, parsed as a Uri; title goes to both
            // EXTRA_TITLE and EXTRA_SUBJECT.
            if (StringUtils.isNotEmpty(streamName)) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(streamName));
            }
            // The same link is stored under both custom keys, even when it is null.
            intent.putExtra("url", mapLink);
            intent.putExtra("link", mapLink);
            intent.setPackage(packageName);

            ris.put(intent, resolveInfo);
        }
        return ris;
    }

    public static void checkAndStartIntent(final Activity caller, final Intent intent) {
        checkAndStartIntent(caller, intent, R.string.device_havent_app_for_this_function);
    }

    /**
     * Nothing happens for a null caller. Otherwise the toast with message_id is shown when no
     * activity matches or when startActivity throws. For example, a missing handler leads straight
     * to the toast without any start attempt.
     */
    public static void checkAndStartIntent(final Activity caller, final Intent intent, final int message_id) {
        if (caller != null) {
            boolean ok = isIntentAvailable(intent);

            if (ok) {
                try {
                    caller.startActivity(intent);
                    // Returning here is what skips the failure toast on a successful start.
                    return;
                } catch (Exception e) {
                    Report.sendExceptionReport(e);
                }
            }

            Toast.makeText(App.getContext(), message_id, Toast.LENGTH_SHORT).show();
        }
    }


    //Поля

    private static final String CAMELOID_APP_ID = "market://details?id=ru.melsatix";

    /**
     * Market URIs like this are passed to showAppInMarket, which parses them into the VIEW
     * intent's data.
     */
    public static final String GOOGLE_SEARCH_RECOGNIZER_APP_ID =
            "market://details?id=com.google.android.voicesearch";

    public static final String GOOGLE_PLAY_SERVICES_APP_ID =
            "market://details?id=com.google.android.gms";

    public static final String GOOGLE_MAPS_APP_ID =
            "market://details?id=com.google.android.apps.maps";
    /**
     * Plain package name used by isGoogleMapsNotInstalled, unlike the market URI above it.
     */
    private static final String GOOGLE_MAPS_PACKAGE =
            "com.google.android.apps.maps";

    public static final String SKYPE_PATH_GENERAL = "com.skype.raider";
    /**
     * The OLD and NEW constants append two different activity class names to the same package
     * prefix.
     */
    public static final String SKYPE_PATH_OLD = SKYPE_PATH_GENERAL + ".contactsync.ContactSkypeOutCallStartActivity";
    public static final String SKYPE_PATH_NEW = SKYPE_PATH_GENERAL + ".Main";
}
