/*
 * Stand-in for the Yandex Mobile Ads SDK internals (not served here): the base of an ad slot's
 * controller. It keeps the block id, the last request and response, and the load listener. No ad
 * network is reached: a request with a block id and a valid size ends in a "No fill" error, any
 * other request in "Invalid request"; both reach the listener through a(m).
 */
package com.yandex.mobile.ads.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.yandex.mobile.ads.common.AdRequest;

import java.util.Map;

public abstract class acn {
    protected final Handler a;
    protected final Context b;
    /** The placer of the slot: its b() is the size the slot offers. */
    protected final do_ d;
    private String blockId;
    private AdRequest request;
    private s<String> response;
    private l listener;
    private boolean hidden;

    /** This stand-in loads banners only and no native ads, so adType and the manager go unused. */
    protected acn(Context context, do_ adPlacer, u adType, ez nativeAdLoadManager) {
        a = new Handler(Looper.getMainLooper());
        b = context;
        d = adPlacer;
    }

    public final void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public final void a(AdRequest adRequest) {
        request = adRequest;
        ak size = d.b();
        if (blockId == null || blockId.isEmpty() || size == null || !a(size)) {
            a(new m(2, "Invalid request"));
        } else {
            a(new m(4, "No fill"));
        }
    }

    protected final AdRequest k() {
        return request;
    }

    protected final void a(l listener) {
        this.listener = listener;
    }

    public void a(m error) {
        if (listener != null) {
            listener.a(error);
        }
    }

    /** An ad was loaded. */
    protected void j() {
        if (listener != null) {
            listener.c();
        }
    }

    public void a(s<String> adResponse) {
        response = adResponse;
    }

    protected final s<String> x() {
        return response;
    }

    protected final String D() {
        return blockId;
    }

    /** A new ad view is being drawn: once it shows, the ad before it is let go through f(). */
    protected final void E() {
        if (b()) {
            f();
        }
    }

    /** True while the slot is hidden or the screen is off. */
    protected final boolean F() {
        return hidden;
    }

    public void b(int visibility) {
        hidden = !a(visibility);
    }

    public void a(Intent intent) {
        hidden = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
    }

    /** Impressions are reported nowhere: they go to the log. */
    protected final void a(Map<String, String> impressionEventsData) {
        Log.d("YandexMobileAds", "impression " + impressionEventsData);
    }

    protected final boolean a(ak adSize, ak windowSize) {
        return adSize.b(b) <= windowSize.b(b) && adSize.a(b) <= windowSize.a(b);
    }

    public void d() {
        request = null;
        response = null;
    }

    public void e() {
        listener = null;
    }

    /** The base keeps nothing per shown ad. */
    public void f() {
    }

    public abstract void a(WebView webView, Map<String, String> impressionEventsData);

    protected abstract boolean b();

    protected abstract boolean a(int visibility);

    protected abstract void a(String htmlContent, s<String> adResponse, ak adSize);

    protected abstract boolean a(ak adSize);

    public abstract void a(com.yandex.mobile.ads.common.a adEvent);

    /** The user left the app from the ad. */
    public abstract void h();

    /** The user came back to the app from the ad. */
    public abstract void i();
}
