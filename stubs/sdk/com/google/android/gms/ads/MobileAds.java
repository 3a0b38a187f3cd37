/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served here): the version of the SDK in the
 * app, which is this stand-in.
 */
package com.google.android.gms.ads;

public final class MobileAds {

    public static String getVersionString() {
        return "stand-in";
    }
}
