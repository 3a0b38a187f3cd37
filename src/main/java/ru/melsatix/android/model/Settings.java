/*
 * Reads app settings from the default SharedPreferences, taking the preference keys and most
 * default values from app resources through App.getContext(). String and int lookups report any
 * failure through Report and fall back to the default. Boolean lookups and the history period have
 * no such guard. Int settings are kept as strings and parsed on every read. The constants are
 * fixed limits that no preference overrides.
 */
package ru.melsatix.android.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public final class Settings {
  
  public static final int ADS_COUNT_IN_SERVER_PAGE = 30;
  /**
   * 20 × 1024 × 1024 = 20,971,520 bytes.
   */
  public static final long MAX_FILE_SIZE = 20 * 1024 * 1024; // 20 MB
  
  public static final int ADS_LIMIT_TO_DOWNLOAD_NEW = 10;
  public static final int MAX_ADS_IN_MEMORY = 300;
  public static final int MAX_SAVED_FILTERS_IN_DB = 50;
  /**
   * 100 × 1024 × 1024 = 104,857,600 bytes.
   */
  public static final int MAX_DISC_CACHE_SIZE = 100 * 1024 * 1024; // 100 MB
  
	// how many times app must be launched, before ask feedback
	public static final int LAUNCHES_UNTIL_PROMPT = 10;
	// days, which need to full pass from install the app and before user will be promt
	public static final long DAYS_UNTIL_PROMPT = 7 * (1000 * 60 * 60 * 24); // 1 week of milliseconds

  private Settings() { }

  public static String apiServerHost() {
    return getStringPreference(R.string.setting_api_host, App.getContext().getResources().getString(R.string.PROP_API_SERVER_HOST));
  }

  /**
   * Reads the same key with the same default as sendGoogleAnalytics, so both always return the
   * same value.
   */
  public static boolean isAnalyticsEnable() {
    return getBooleanPreference(R.string.setting_send_google_analytics, App.getContext().getResources().getBoolean(R.bool.PROP_ANALYTICS_ENABLED));
  }

  /**
   * The default starts at 80 and is replaced by the resource value when that parses; the stored
   * preference then wins over both. For example, with a resource of "8080" and a stored "abc",
   * parsing "abc" fails, the error is reported, and 8080 is returned.
   */
  public static int apiServerHTTPport() {
    int defaultHttpPort = 80;
    try {
      defaultHttpPort = Integer.parseInt(App.getContext().getResources().getString(R.string.PROP_API_SERVER_PORT));
    } catch (Exception ignored) { }
    return getIntPreference(R.string.setting_api_http_port, defaultHttpPort);
  }

  /**
   * Same scheme as the HTTP port, with 443 as the built-in default.
   */
  public static int apiServerHTTPSport() {
    int defaultHttpPort = 443;
    try {
      defaultHttpPort = Integer.parseInt(App.getContext().getResources().getString(R.string.PROP_API_SERVER_PORT_HTTPS));
    } catch (Exception ignored) { }
    return getIntPreference(R.string.setting_api_https_port, defaultHttpPort);
  }

  public static String getApiVersion() {
    return getStringPreference(R.string.setting_api_version, App.getContext().getResources().getString(R.string.PROP_API_SERVER_VERSION));
  }


  /**
   * The period is stored as a string and parsed as a long with no catch here, so a non-numeric
   * stored or default value throws NumberFormatException to the caller.
   */
  public static long getAdHistorySavePeriod() {
    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    String historySavePeriod = defaultPreferences.getString(App.getContext().getString(R.string.setting_ad_history_save_period),
      App.getContext().getString(R.string.setting_default_value_for_ad_history_save_period));
    return Long.parseLong(historySavePeriod);
  }

  public static boolean notLoadAdImages() {
    return getBooleanPreference(R.string.setting_not_load_images, false);
  }

  public static boolean sendGoogleAnalytics() {
    return getBooleanPreference(R.string.setting_send_google_analytics, App.getContext().getResources().getBoolean(R.bool.PROP_ANALYTICS_ENABLED));
  }

  public static boolean isUseHttpsOnly() {
    return getBooleanPreference(R.string.setting_https_only, App.getContext().getResources().getBoolean(R.bool.PROP_API_SERVER_HTTPS_ONLY));
  }
  
  /**
   * There is no guard here: SharedPreferences.getBoolean throws ClassCastException if the key
   * holds a non-boolean value.
   */
  private static boolean getBooleanPreference(int resID, boolean defaultValue) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    return sharedPreferences.getBoolean(App.getContext().getString(resID), defaultValue);
  }

  private static String getStringPreference(int resID, String defaultValue) {
    // Checked first and thrown outside the try, so an invalid id is not reported but reaches the
    // caller.
    if (resID <= 0)
      throw new IllegalArgumentException("String resource can't be <= 0");
    try {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      return sharedPreferences.getString(App.getContext().getString(resID), defaultValue);
    } catch (Throwable e) {
      Report.sendExceptionReport(e);
    }
    return defaultValue;
  }

  private static int getIntPreference(int resID, int defaultValue) {
    if (resID <= 0)
      throw new IllegalArgumentException("String resource can't be <= 0");
    try {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      // The default is turned into a string so that a missing key parses back to the default
      // itself.
      return Integer.parseInt(sharedPreferences.getString(App.getContext().getString(resID), String.valueOf(defaultValue)));
    } catch (Throwable e) {
      Report.sendExceptionReport(e);
    }
    return defaultValue;
  }

}
