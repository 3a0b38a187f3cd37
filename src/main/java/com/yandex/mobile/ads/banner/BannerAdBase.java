/*
 * Adds auto-refresh to the ad base. A visibility change, an intent, j() or most load failures
 * cause a reload task to be scheduled, which calls a(k()) after the delay given by the current
 * response. Each scheduling first cancels the pending task, so at most one reload waits at a time.
 * d() turns refresh off and cancels it for good.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.content.Intent;

import com.yandex.mobile.ads.impl.acn;
import com.yandex.mobile.ads.impl.do_;
import com.yandex.mobile.ads.impl.ez;
import com.yandex.mobile.ads.impl.m;
import com.yandex.mobile.ads.impl.s;
import com.yandex.mobile.ads.impl.u;

abstract class BannerAdBase extends acn {
    private boolean autoRefreshEnabled = true;
    private Runnable reloadTask = new Runnable() {
        @Override
        public final void run() {
            BannerAdBase.this.a(k());
        }
    };

    BannerAdBase(Context context, do_ adPlacer, u adType, ez nativeAdLoadManager) {
        super(context, adPlacer, adType, nativeAdLoadManager);
    }

    @Override
    public void d() {
        super.d();
        autoRefreshEnabled = false;
        cancelRefresh();
    }

    private void cancelRefresh() {
        a.removeCallbacks(reloadTask);
    }

    private void scheduleRefresh() {
        cancelRefresh();
        s<String> adResponse = x();
        // A reload needs a current response whose D() is true, refresh still enabled and F()
        // false. The delay is adResponse.A().
        if (adResponse != null && adResponse.D() && autoRefreshEnabled && !F()) {
            a.postDelayed(reloadTask, adResponse.A());
            Integer.valueOf(adResponse.y());
        }
    }

    @Override
    public void b(int visibility) {
        super.b(visibility);
        scheduleRefresh();
    }

    @Override
    public void a(Intent intent) {
        super.a(intent);
        scheduleRefresh();
    }

    @Override
    protected final void j() {
        super.j();
        scheduleRefresh();
    }

    @Override
    public void a(m error) {
        super.a(error);
        // Failures with code 5 or 2 do not schedule another reload; every other code does.
        if (5 != error.a() && 2 != error.a()) {
            scheduleRefresh();
        }
    }
}
