package ru.melsatix.android.model;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.melsatix.android.controller.App;

public final class Report {

  public static final int ALL = 0;
  public static final int GOOGLE = 1;
  public static final int YANDEX = 2;
  public static final String LOG_TAG = "CAMELOID";

  public static final String ANALYTICS_CATEGORY_FILTERS = "Filters";
  public static final String ANALYTICS_CATEGORY_MAIN_MENU = "MainMenu";
  public static final String ANALYTICS_CATEGORY_ADS = "Ads";
  public static final String ANALYTICS_CATEGORY_USER = "User";
  public static final String ANALYTICS_CATEGORY_ERRORS = "Error";

  public static final String ANALYTICS_ACTION_USER_ROOM = "Action";
  public static final String ANALYTICS_ACTION_SHOW_ADS_TYPE = "ShowType";
  public static final String ANALYTICS_ACTION_CREATE_ADS = "Create";
  public static final String ANALYTICS_ACTION_EDIT_ADS = "Edit";
  public static final String ANALYTICS_ACTION_MANAGE_ADS = "Manage";
  public static final String ANALYTICS_ACTION_OPEN_MAIN_MENU = "Open";
  public static final String ANALYTICS_ACTION_INVALID_URL = "Invalid URL";
  public static final String ANALYTICS_ACTION_CONNECTION_ERROR = "Connection Error";

  private Report() {

  }

  /**
   * Log exception without any message and send it to the analytics services.
   *
   * @param e Exception for logging.
   */
  public synchronized static void sendExceptionReport(Throwable e) {
    sendExceptionReport("", e);
  }

  /**
   * Log exception and send it to the analytics services.
   *
   * @param description Description of exception.
   * @param e           Exception for logging.
   */
  public synchronized static void sendExceptionReport(String description, Throwable e) {
    sendExceptionReport(description, e, ALL);
  }

  /**
   * Log message and send it to the analytics services.
   *
   * @param description Description for logging.
   */
  public synchronized static void sendExceptionReport(String description) {
    sendExceptionReport(description, null);
  }

  /**
   * Log exception and send it to the analytics services.
   *
   * @param description Description of exception.
   * @param e           Exception for logging.
   * @param target      Target for this exception. Possible ALL, GOOGLE, YANDEX.
   */
  public synchronized static void sendExceptionReport(String description, Throwable e, int target) {
    // if don't have exception
    if (e == null) {
      e = new Exception("No exception.");
    }
    if (App.isDebugMode()) {
      Log.d(LOG_TAG, description, e);
    }
    if (Settings.sendGoogleAnalytics()) {
      // send to Google
      if (target == ALL || target == GOOGLE) {
        try {
          long userId = App.appState.getUserId();
          // set user id only for a known user
          if (userId > 0)
            FirebaseCrashlytics.getInstance().setUserId(userId + "");
          // main log message
          FirebaseCrashlytics.getInstance().setCustomKey("message", description);
          // default exception log
          FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
          // if Firebase doesn't work
          Log.d(LOG_TAG, "Crashlytics error when trying to send message: " + description, ex);
        }
      }
      // send to Yandex
      if (target == ALL || target == YANDEX) {
        try {
          YandexMetrica.reportError(String.format("%s %s.", description != null ? description : "",
            App.appState.getUserId()).trim(), e);
        } catch (Exception ex) {
          // if Yandex doesn't work
          Log.d(LOG_TAG, "YandexMetrica error when trying to send message: " + description, ex);
        }
      }
    }
  }

  public static void sendAnalyticsEvent(String category, String action, String label) {
    sendAnalyticsEvent(null, category, action, label);
  }

  public static void sendAnalyticsEvent(String event, String category, String action, String label) {
    if (Settings.sendGoogleAnalytics()) {
      try {
        if (App.getGoogleFirebaseAnalytics() != null) {
          Bundle firebaseParams = new Bundle();
          firebaseParams.putString("item_category", category);
          firebaseParams.putString("item_id", action);
          firebaseParams.putString("item_name", action);
          firebaseParams.putString("term", label);
          App.getGoogleFirebaseAnalytics().logEvent(event != null ? event : "other", firebaseParams);
        }
      } catch (Exception e) {
        Log.d(LOG_TAG,
            String.format("Crashlytics error when trying to send category: %s, action: %s, label: %s", category, action, label),
            e);
      }

      try {
        Map<String, Object> yandexParams = new HashMap<>();
        yandexParams.put("event", event);
        yandexParams.put("action", action);
        yandexParams.put("category", category);
        yandexParams.put("label", label);
        YandexMetrica.reportEvent(action, yandexParams);
      } catch (Exception e) {
        Log.d(LOG_TAG,
            String.format("YandexMetrica error when trying to send category: %s, action: %s, label: %s", category, action, label),
            e);
      }
    }
  }

  public static String getClientInfo() {
    return "appVersion-" + App.getThisVersionName() +
      ";sdkVersion-" + Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")" +
      ";model-" + Build.MODEL + "(" + Build.BRAND + ");";
  }
}
