/*
 * Returns the Google Mobile Ads SDK version string, or the literal text "null" if the call fails.
 */
package com.yandex.mobile.ads.mediation.base;

import com.google.android.gms.ads.MobileAds;

/**
 * Utility class that helps to get information about SDK version.
 */
public final class SdkVersionProvider {

    public static String getSdkVersion() {
        try {
            // Catching Throwable also covers linkage errors, not only exceptions.
            return MobileAds.getVersionString();
        } catch (Throwable e) {
            return "null";
        }
    }
}
