/*
 * Builds an AdMob AdRequest from the settings in AdGravityProvider, adding only the values that
 * are present: content URL, context tags as keywords, location, and the "npa" extras bundle.
 */
package com.yandex.mobile.ads.mediation.base;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.List;

/**
 * Utility class that builds an AdMob ad request
 */
public final class AdRequestFactory {

    private final AdGravityProvider params;

    public AdRequestFactory(AdGravityProvider params) {
        this.params = params;
    }

    public final AdRequest buildAdRequest() {
        AdRequest.Builder request = new AdRequest.Builder();

        String contentUrl = params.getContentUrl();
        if (null != contentUrl) {
            request.setContentUrl(contentUrl);
        }

        addKeywords(request);

        Location location = params.getLocation();
        if (null != location) {
            request.setLocation(location);
        }

        // Only an explicit false adds the bundle. Both null and true leave the request without it.
        Boolean userConsent = params.getUserConsent();
        if (userConsent != null && !userConsent) {
            Bundle nonPersonalizedAdsBundle = new Bundle();
            nonPersonalizedAdsBundle.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedAdsBundle);
        }
        return request.build();
    }

    /**
     * A null tag list adds no keywords. Otherwise each element is passed on unchanged and in list
     * order.
     */
    private void addKeywords(AdRequest.Builder request) {
        List<String> keywords = params.getContextTags();
        if (null != keywords) {
            for (String keyword : keywords) {
                request.addKeyword(keyword);
            }
        }
    }

}
