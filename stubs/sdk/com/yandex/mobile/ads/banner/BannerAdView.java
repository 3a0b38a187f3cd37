/*
 * Stand-in for the Yandex Mobile Ads SDK (not served here): the banner view. It holds its slot (a g
 * container) through BannerController, so a load runs through BannerAdBase, BannerController and
 * BannerEventDispatcher to the listener. No ad network is reached: a load ends in onAdFailedToLoad.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.ez;

public final class BannerAdView extends FrameLayout {
    private final g container;
    private final BannerController controller;

    public BannerAdView(Context context) {
        super(context);
        container = new g(context);
        addView(container);
        ez nativeAdLoadManager = new ez();
        controller = new BannerController(context, container,
                new BannerEventDispatcher(context, nativeAdLoadManager), nativeAdLoadManager);
    }

    public void setBlockId(String blockId) {
        controller.setBlockId(blockId);
    }

    public void setAdSize(AdSize adSize) {
        container.adSize = adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        controller.setEventListener(listener);
    }

    public void loadAd(AdRequest adRequest) {
        controller.a(adRequest);
    }

    public void destroy() {
        controller.d();
        controller.e();
    }
}
