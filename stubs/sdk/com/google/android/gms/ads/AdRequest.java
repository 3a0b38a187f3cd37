/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served here): the targeting of an ad
 * request. No ad network is reached, so the request is only kept, never sent.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the SDK's AdRequest, which offers getters such as getKeywords and getContentUrl, this
 * stub has none, so nothing set through the Builder can be read back.
 */
public final class AdRequest {
    private final String contentUrl;
    private final Set<String> keywords;
    private final Location location;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        keywords = builder.keywords;
        location = builder.location;
        networkExtras = builder.networkExtras;
    }

    public static final class Builder {
        private String contentUrl;
        private final Set<String> keywords = new LinkedHashSet<>();
        private Location location;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
