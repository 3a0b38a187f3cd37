/*
 * Passes banner load results and user events on to the client's BannerAdEventListener. Each
 * callback is posted to the main thread and checks the listener under the lock when it runs, so a
 * listener cleared before the task runs receives nothing. Load success and failure are first
 * reported to requestLoader on the calling thread. requestLoader gets its ad request and report
 * data provider through the two setters.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.impl.bn;
import com.yandex.mobile.ads.impl.ek;
import com.yandex.mobile.ads.impl.ez;
import com.yandex.mobile.ads.impl.id;
import com.yandex.mobile.ads.impl.l;
import com.yandex.mobile.ads.impl.la;
import com.yandex.mobile.ads.impl.m;

public final class BannerEventDispatcher implements l {
    private final Handler mainHandler;
    private final ek requestLoader;
    private final bn eventNotifier;
    /**
     * Set without the lock in setEventListener but read under it in posted tasks. While it is
     * null, events are dropped.
     */
    private BannerAdEventListener listener;
    private final Object lock = new Object();

    public BannerEventDispatcher(final Context context, final ez nativeAdLoadManager) {
        mainHandler = new Handler(Looper.getMainLooper());
        requestLoader = new ek(context, nativeAdLoadManager);
        eventNotifier = new bn();
    }

    public final void setAdRequest(final id adRequest) {
        requestLoader.a(adRequest);
    }

    public final void setReportDataProvider(la.a reportDataProvider) {
        requestLoader.a(reportDataProvider);
    }

    public final void notifyReturnedToApplication() {
        mainHandler.post(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onReturnedToApplication();
                    }
                }
            }
        });
    }

    /**
     * Load failure: the error is reported to requestLoader, then error.a() and error.b() are
     * copied into an AdRequestError before posting, so the listener only sees the public error
     * type.
     */
    @Override
    public final void a(final m error) {
        requestLoader.a(error);
        final AdRequestError databoundError =
                new AdRequestError(error.a(), error.b());
        mainHandler.post(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(databoundError);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other callbacks, this one leaves the choice of listener method to eventNotifier,
     * passing it the listener and the event.
     */
    public final void notifyAdAction(final com.yandex.mobile.ads.common.a adEvent) {
        mainHandler.post(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        eventNotifier.a(listener, adEvent);
                    }
                }
            }
        });
    }

    public final void notifyLeftApplication() {
        mainHandler.post(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onLeftApplication();
                    }
                }
            }
        });
    }

    /**
     * Load success: requestLoader.a() runs right away, then onAdLoaded is posted.
     */
    @Override
    public final void c() {
        requestLoader.a();
        mainHandler.post(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            }
        });
    }

    /**
     * Package-private. BannerController passes null here in d().
     */
    final void setEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }
}
