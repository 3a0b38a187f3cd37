/*
 * Wraps a banner ad view from the myTarget or Yandex SDK as an ad of a given banner kind and
 * block, and forwards lifecycle calls to that view. Each lifecycle method catches any SDK
 * exception, logs it and sends an exception report instead of letting it propagate.
 */
package ru.melsatix.android.model.banner;

import android.util.Log;
import android.view.View;

import com.my.target.ads.MyTargetView;
import com.yandex.mobile.ads.banner.BannerAdView;

import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdKind;

public class AdBanner extends AdAbstract {

    private static final long serialVersionUID = -1515664721370873888L;
    public View view = null;
    public String block = null;

    public AdBanner(AdKind kind, String block) {
        this.kind = kind;
        this.block = block;
    }

    /**
     * The view field is cleared even when destroying threw, so after this call the banner holds no
     * view and later pause or resume calls do nothing.
     */
    public void destroy() {
        try {
            if (view != null) {
                if (view instanceof MyTargetView) ((MyTargetView) view).destroy();
                if (view instanceof BannerAdView) ((BannerAdView) view).destroy();
            }
        } catch (Exception e) {
            Log.d("CAMELOID", "--- DESTROY BANNER EXCEPTION", e);
            Report.sendExceptionReport("Destroy Banner Exception", e);
        }
        view = null;
    }

    /**
     * Pausing a Yandex banner only hides it; the view is kept and resume makes it visible again.
     */
    public void pause() {
        try {
            if (view != null) {
                if (view instanceof MyTargetView) {
                }
                if (view instanceof BannerAdView) ((BannerAdView) view).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.d("CAMELOID", "--- PAUSE BANNER EXCEPTION", e);
            Report.sendExceptionReport("Pause Banner Exception", e);
        }
    }

    public void resume() {
        try {
            if (view != null) {
                if (view instanceof MyTargetView) {
                }
                if (view instanceof BannerAdView) ((BannerAdView) view).setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            Log.d("CAMELOID", "--- RESUME BANNER EXCEPTION", e);
            Report.sendExceptionReport("Resume Banner Exception", e);
        }
    }
}
