/*
 * Stand-in for the myTarget SDK 5.x (not served here): a native ad of a slot. No ad network is
 * reached: load() ends in the listener's onNoAd, on the main thread, so no banner is ever loaded.
 */
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

public final class NativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int slotId;
    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (listener != null) {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    /** The loaded banner: none, as no ad is ever loaded. */
    public NativePromoBanner getBanner() {
        return null;
    }

    /** Tracks shows and clicks of a loaded banner's view: with no banner, there is nothing to track. */
    public void registerView(View view) {
    }

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd nativeAd);

        void onNoAd(String reason, NativeAd nativeAd);

        void onClick(NativeAd nativeAd);

        void onShow(NativeAd nativeAd);

        void onVideoPlay(NativeAd nativeAd);

        void onVideoPause(NativeAd nativeAd);

        void onVideoComplete(NativeAd nativeAd);
    }
}
